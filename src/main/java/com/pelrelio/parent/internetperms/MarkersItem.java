/*
 * Holds one url entry with a descrip, an img int and an accion int, and passes it between Android
 * components as a Parcelable and through Gson via the @Expose fields. Identity depends only on
 * url: equal matches url exactly, and natural ordering sorts by url ignoring case. The Parcel
 * constructor reads fields in the order writeToParcel writes them.
 */
package com.pelrelio.parent.internetperms;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

public class MarkersItem implements Parcelable, Comparable<MarkersItem>
{
    @Expose
    private String    url;
    @Expose
    private String    descrip;
    @Expose
    private int       img;
    @Expose
    private int       accion;

    // Constructor
    public MarkersItem(String url, String descrip, int img, int accion)
    {
        setUrl(url);
        setDescrip(descrip);
        setImg(img);
        setAccion(accion);
    }

    public boolean equal(MarkersItem item)
    {
        // Exact, case-sensitive match on url alone, ignoring descrip, img and accion. Since
        // compareTo ignores case, urls "Abc" and "abc" are not equal here yet compare as 0.
        if (url.equals(item.url))
            return true;
        else
            return false;
    }

    public int getAccion()
    {
        return accion;
    }

    public String getDescrip()
    {
        return descrip;
    }

    public int getImg()
    {
        return img;
    }

    public String getUrl()
    {
        return url;
    }

    public void setAccion(int accion)
    {
        this.accion = accion;
    }

    public void setDescrip(String descrip)
    {
        this.descrip = descrip;
    }

    public void setImg(int img)
    {
        this.img = img;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    //--------------------------------------------------------------------------------------------- Parcelable
    protected MarkersItem(Parcel in)
    {
        // Reads url, descrip, img and accion in the same order writeToParcel writes them; changing
        // one side alone would misread every later field.
        url = in.readString();
        descrip = in.readString();
        img = in.readInt();
        accion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(descrip);
        dest.writeInt(img);
        dest.writeInt(accion);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android reads this static CREATOR field to rebuild MarkersItem objects and arrays from a
     * Parcel.
     */
    public static final Creator<MarkersItem> CREATOR = new Creator<MarkersItem>()
    {
        @Override
        public MarkersItem createFromParcel(Parcel in)
        {
            return new MarkersItem(in);
        }

        @Override
        public MarkersItem[] newArray(int size)
        {
            return new MarkersItem[size];
        }
    };

    //---------------------------------------------------------------------------------Comparable
    @Override
    public int compareTo(MarkersItem another)
    {
        // Only url decides the order, compared case-insensitively.
        return getUrl().compareToIgnoreCase(another.getUrl());
    }

}
