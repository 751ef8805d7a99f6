/*
 * Holds one category entry (key, name, descrip, an img int and an accion int) and passes it
 * between Android components as a Parcelable and through Gson via the @Expose fields. The full
 * constructor and the Parcel constructor each fill every field, and the Parcel constructor reads
 * in the same order writeToParcel writes. Natural ordering is case-insensitive on key, while equal
 * checks key, name, img and accion.
 */
package com.pelrelio.parent.internetperms;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoriesItem implements Parcelable, Comparable<CategoriesItem>
{
    @Expose
    private String    key;
    @Expose
    private String    name;
    @Expose
    private String    descrip;
    @Expose
    private int       img;
    @Expose
    private int       accion;

    // Constructor
    public CategoriesItem(String key, String name, String descrip, int img, int accion)
    {
        setKey(key);
        setName(name);
        setDescrip(descrip);
        setImg(img);
        setAccion(accion);
    }

    public boolean equal(CategoriesItem item)
    {
        // descrip is left out of the comparison, so entries with the same key, name, img and
        // accion but different descriptions are equal. Strings are compared case-sensitively here,
        // unlike in compareTo.
        if (key.equals(item.key) && name.equals(item.name) && (img == item.img) && (accion == item.accion))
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

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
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

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    //--------------------------------------------------------------------------------------------- Parcelable
    protected CategoriesItem(Parcel in)
    {
        // Reads three strings and then two ints, matching writeToParcel exactly; any mismatch
        // would put the wrong bytes into every later field.
        key = in.readString();
        name = in.readString();
        descrip = in.readString();
        img = in.readInt();
        accion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(key);
        dest.writeString(name);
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
     * Android reads this static CREATOR field to rebuild CategoriesItem objects and arrays when
     * unparcelling.
     */
    public static final Creator<CategoriesItem> CREATOR = new Creator<CategoriesItem>()
    {
        @Override
        public CategoriesItem createFromParcel(Parcel in)
        {
            return new CategoriesItem(in);
        }

        @Override
        public CategoriesItem[] newArray(int size)
        {
            return new CategoriesItem[size];
        }
    };

    //---------------------------------------------------------------------------------Comparable
    @Override
    public int compareTo(CategoriesItem another)
    {
        // Only key decides the order, ignoring case, so two entries whose keys differ only in
        // letter case compare as 0.
        return getKey().compareToIgnoreCase(another.getKey());
    }

}
