package com.pelrelio.parent;

import com.google.gson.annotations.Expose;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One menu row. val picks the target screen in Main2Activity and is not written to the parcel, nor
 * are drawable or extra. An unparceled row has val 0 and extra 0, because the parcel constructor
 * leaves both at their defaults.
 */
public class MainOption implements Comparable<MainOption>, Parcelable {
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private Drawable drawable;
    @Expose
    private int image;
    @Expose
    private int action;
    public int val;
    public int extra;
    @Expose
    private boolean enabled;

    /**
     * The constructors that set no val give it 0, which is the same value as kind0.
     */
    public MainOption(String name, String description, int image, int action, boolean b) {
        this.setNombre(name);
        this.setDescription(description);
        this.setImg(image);
        this.setAccion(action);
        this.val = 0;
        this.extra = -1;
        this.enabled = b;
    }

    public MainOption(String name, String description, int image, int action, int o, boolean b) {
        this.setNombre(name);
        this.setDescription(description);
        this.setImg(image);
        this.setAccion(action);
        this.val = o;
        this.extra = -1;
        this.enabled = b;
    }

    /**
     * The name is stored as the description as well, and the description argument is not used.
     */
    public MainOption(String name, String description, Drawable image, int action, boolean b) {
        this.setNombre(name);
        this.setDescription(name);
        this.setDrawable(image);
        this.setAccion(action);
        this.val = 0;
        this.extra = -1;
        this.enabled = b;
    }

    public int getAccion() {
        return this.action;
    }

    public String getDescription() {
        return this.description;
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public int getImg() {
        return this.image;
    }

    public String getNombre() {
        return this.name;
    }

    public void setAccion(final int action) {
        this.action = action;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setDrawable(final Drawable drawable) {
        this.drawable = drawable;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setImg(final int image) {
        this.image = image;
    }

    public void setNombre(final String name) {
        this.name = name;
    }

    /**
     * Writes name, description, image, action, enabled. The parcel constructor must read the same
     * fields in the same order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.getNombre());
        dest.writeString(this.getDescription());
        dest.writeInt(this.getImg());
        dest.writeInt(this.getAccion());
        dest.writeInt(this.enabled ? 1 : 0);
    }

    /**
     * Sorts rows by name ignoring case. A null name throws.
     */
    @Override
    public int compareTo(final MainOption another) {
        return this.getNombre().compareToIgnoreCase(another.getNombre());
    }

    public static final Creator<MainOption> CREATOR;

    protected MainOption(final Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.image = in.readInt();
        this.action = in.readInt();
        this.enabled = (in.readInt() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static {
        CREATOR = new Creator<MainOption>() {
            public MainOption createFromParcel(final Parcel in) {
                return new MainOption(in);
            }

            public MainOption[] newArray(final int size) {
                return new MainOption[size];
            }
        };
    }
}
