/*
 * Pairs a url string with a description and passes the pair between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the two public fields in the same
 * order, url then description.
 */
package com.pelrelio.parent.internetperms;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

public class FamilyObject implements Parcelable
{
    @Keep @Expose
    public String  url;             // URL
    @Keep @Expose
    public String  description;     // Description

    public FamilyObject(String url, String description)
    {
        this.url = url;
        this.description = description;
    }

    //--------------------------------------------------------------------------------------------- Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(description);
    }

    protected FamilyObject(Parcel in)
    {
        url = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android reads this static CREATOR field to recreate FamilyObject instances and arrays from a
     * Parcel.
     */
    public static final Creator<FamilyObject> CREATOR = new Creator<FamilyObject>()
    {
        @Override
        public FamilyObject createFromParcel(Parcel in)
        {
            return new FamilyObject(in);
        }

        @Override
        public FamilyObject[] newArray(int size)
        {
            return new FamilyObject[size];
        }
    };
}
