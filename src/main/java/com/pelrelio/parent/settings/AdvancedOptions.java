/*
 * Holds one entry of a settings list: a label, an icon resource id, a type code and an action
 * code, plus state and lastPosition fields that the public constructor sets to 0 and -1. Entries
 * sort by label ignoring case, and only label, icon id and type travel through a Parcel.
 */
package com.pelrelio.parent.settings;

import com.google.gson.annotations.Expose;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AdvancedOptions implements Comparable<AdvancedOptions>, Parcelable {

    public static final Creator<AdvancedOptions> CREATOR = new Creator<AdvancedOptions>() {
        @Override
        public AdvancedOptions createFromParcel(Parcel in) {
            return new AdvancedOptions(in);
        }

        @Override
        public AdvancedOptions[] newArray(int size) {
            return new AdvancedOptions[size];
        }
    };
    @Expose
    private String name;
    @Expose
    private Drawable icon;
    @Expose
    private int iconResId;
    @Expose
    private int type;
    public int state;
    public int lastPosition;
    public int action;

    public AdvancedOptions(String name, int iconResId, int type, int action) {
        setName(name);
        setIconResId(iconResId);
        setType(type);

        this.action = action;
        this.state = 0;
        this.lastPosition = -1;
    }

    /**
     * Reads name, icon id and type in the same order writeToParcel writes them. Action, state and
     * lastPosition are not in the parcel, so an unparcelled entry keeps Java's default of 0 for
     * each.
     */
    protected AdvancedOptions(Parcel in) {
        name = in.readString();
        iconResId = in.readInt();
        type = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(AdvancedOptions other) {
        // Orders by label without regard to case, e.g. "backup" against "Lock" compares 'b' with
        // 'l' and gives a negative result.
        return this.getName().compareToIgnoreCase(other.getName());
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeInt(getIconResId());
        dest.writeInt(getType());
    }
}
