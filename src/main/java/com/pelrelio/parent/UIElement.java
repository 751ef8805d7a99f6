/*
 * Holds one named UI entry with a sort position, a nesting level, a state code, a selected index
 * and enabled and visibility flags. Entries sort by name and pass between Android components as
 * Parcelables. When Gson is built to skip fields without @Expose, all eight fields are still
 * written. Both public constructors start with no selection (-1), enabled and View.VISIBLE.
 */
package com.pelrelio.parent;

import com.google.gson.annotations.Expose;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class UIElement implements Comparable<UIElement>, Parcelable {
    @Expose
    private String name;
    @Expose
    private Drawable icon;
    @Expose
    private int order;
    @Expose
    private int level;

    @Expose
    public int state;

    @Expose
    public int selectedIndex;

    @Expose
    public boolean enabled;
    @Expose
    public int visibility;

    public UIElement(String name, int order, int level, int state) {
        this.setName(name);
        this.setOrder(order);
        this.setLevel(level);
        this.state = state;
        // Starts with nothing selected, since -1 lies outside any valid index.
        this.selectedIndex = -1;
        this.setEnabled(true);
        visibility = View.VISIBLE;
    }



    /**
     * Same defaults as the four-argument form, with state fixed at 0.
     */
    public UIElement(String name, int order, int level) {
        this.setName(name);
        this.setOrder(order);
        this.setLevel(level);
        this.state = 0;
        this.selectedIndex = -1;
        this.enabled = true;
        visibility = View.VISIBLE;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setOrder(int value) {
        this.order = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    @Override
    public int compareTo(UIElement el) {
        // Sorts by name alone, ignoring case, so "beta" comes before "Gamma" and order plays no
        // part; a null name on either side throws NullPointerException.
        return (this.getName().compareToIgnoreCase(el.getName()));
    }

    public int getLevel() {
        return level;
    }

    public Drawable getIcon() {
    return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int describeContents() {
        return 0;
    }

    // Only name, order and level are parcelled.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getName());
        dest.writeInt(this.getOrder());
        dest.writeInt(this.getLevel());
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads in the same order writeToParcel wrote: name, then order, then level.
     */
    protected UIElement(Parcel parcel) {
        this.name = parcel.readString();
        this.order = parcel.readInt();
        this.level = parcel.readInt();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Android calls this to rebuild single elements or arrays from a Parcel.
     */
    public static final Creator<UIElement> CREATOR = new Creator<UIElement>() {
        @Override
        public UIElement createFromParcel(Parcel in) {
            return new UIElement(in);
        }

        @Override
        public UIElement[] newArray(int size) {
            return new UIElement[size];
        }
    };
}
