/*
 * Carries a settings entry's name, sort order and nesting level, sorts by name and passes through
 * an Android Parcel. No setters exist, so values are fixed once built.
 */
package com.pelrelio.parent.androidsettings;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsElement implements Comparable<SettingsElement>, Parcelable {
    @Expose
    private String name;
    @Expose
    private int    order;
    @Expose
    private int    level;

    public SettingsElement(String name, int order, int level) {
        this.name  = name;
        this.order = order;
        this.level = level;
    }

    public String getName() { return this.name; }
    public int getOrder() {
        return this.order;
    }
    public int getLevel() {
        return this.level;
    }

    public int compareTo(SettingsElement element) {
        // Names are compared ignoring case, so "wifi" and "WiFi" tie at 0; order and level are
        // ignored.
        return(this.getName().compareToIgnoreCase(element.getName()));
    }

    public static final Parcelable.Creator<SettingsElement> CREATOR = new Creator<SettingsElement>() {
        public SettingsElement createFromParcel(Parcel source) {
            return new SettingsElement(source);
        }

        @Override
        public SettingsElement[] newArray(int size) {
            return new SettingsElement[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(this.getName());
        dest.writeInt(this.getOrder());
        dest.writeInt(this.getLevel());
    }

    /**
     * Must read in the order writeToParcel writes (string, int, int), or order and level would be
     * swapped or misread.
     */
    protected SettingsElement(Parcel in) {
        this.name = in.readString();
        this.order = in.readInt();
        this.level = in.readInt();
    }
}
