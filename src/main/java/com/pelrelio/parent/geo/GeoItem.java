/*
 * Holds one location record (two keys, latitud and longitud coordinates, an ip string, a fecha
 * string, a radio and an img int) and passes it between Android components as a Parcelable and
 * through Gson via the @Expose fields. Objects come from the full constructor, the two-key
 * constructor or a Parcel, and the Parcel constructor must read fields in the same order
 * writeToParcel writes them. Natural ordering is case-insensitive on key, FechaDescComparator
 * reverses the string order of fecha, and equal compares a subset of the fields.
 */
package com.pelrelio.parent.geo;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class GeoItem implements Parcelable, Comparable<GeoItem>
{
    @Expose
    private String     key;
    @Expose
    private String     keyEnd;
    @Expose
    private double     latitud;   // latitud
    @Expose
    private double     longitud;  // longitud
    @Expose
    private String     ip;        // ip
    @Expose
    private String     fecha;
    @Expose
    private double     radio;
    @Expose
    private int        img;

    // Constructor
    public GeoItem(String key, String keyEnd, double latitud, double longitud,
                   String ip, String fecha, double radio, int img)
    {
        setKey(key);
        setKeyEnd(keyEnd);
        setLatitud(latitud);
        setLongitud(longitud);
        setIp(ip);
        setFecha(fecha);
        setRadio(radio);
        setImg(img);
    }

    /**
     * Sets only the two keys, so latitud, longitud and radio stay 0.0, img stays 0, and ip and
     * fecha stay null.
     */
    public GeoItem(String key, String keyEnd)
    {
        setKey(key);
        setKeyEnd(keyEnd);
    }

    /**
     * Compares key, keyEnd, latitud, longitud, fecha and radio, but not ip or img, so two items
     * that differ only in those two fields count as equal. The doubles are compared with ==, so
     * coordinates and radius must match exactly.
     */
    public boolean equal(GeoItem item)
    {
        if (key.equals(item.key) && keyEnd.equals(item.keyEnd) &&
            (latitud == item.latitud) && (longitud==item.longitud) &&
            fecha.equals(item.fecha) && (radio == item.radio))
            return true;
        else
            return false;
    }

    public String getFecha()
    {
        return fecha;
    }

    public int getImg()
    {
        return img;
    }

    public String getIp()
    {
        return ip;
    }

    public String getKey()
    {
        return key;
    }

    public String getKeyEnd()
    {
        return keyEnd;
    }

    public double getLatitud()
    {
        return latitud;
    }

    public double getLongitud()
    {
        return longitud;
    }

    public double getRadio()
    {
        return radio;
    }

    public void setFecha(String fecha)
    {
        this.fecha = fecha;
    }

    public void setImg(int img)
    {
        this.img = img;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setKeyEnd(String keyEnd)
    {
        this.keyEnd = keyEnd;
    }

    public void setLatitud(double latitud)
    {
        this.latitud = latitud;
    }

    public void setLongitud(double longitud)
    {
        this.longitud = longitud;
    }

    public void setRadio(double radio)
    {
        this.radio = radio;
    }

    //--------------------------------------------------------------------------------------------- Parcelable
    protected GeoItem(Parcel in)
    {
        // A Parcel stores no field names, so these reads must follow the exact order used in
        // writeToParcel; reordering one side alone shifts every later value.
        key = in.readString();
        keyEnd = in.readString();
        latitud = in.readDouble();
        longitud = in.readDouble();
        ip = in.readString();
        fecha = in.readString();
        radio = in.readDouble();
        img = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(key);
        dest.writeString(keyEnd);
        dest.writeDouble(latitud);
        dest.writeDouble(longitud);
        dest.writeString(ip);
        dest.writeString(fecha);
        dest.writeDouble(radio);
        dest.writeInt(img);
    }

    @Override
    public int describeContents()
    {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild GeoItem objects and arrays from a
     * Parcel.
     */
    public static final Creator<GeoItem> CREATOR = new Creator<GeoItem>()
    {
        @Override
        public GeoItem createFromParcel(Parcel in)
        {
            return new GeoItem(in);
        }

        @Override
        public GeoItem[] newArray(int size)
        {
            return new GeoItem[size];
        }
    };

    //---------------------------------------------------------------------------------Comparable
    @Override
    public int compareTo(GeoItem another)
    {
        // Only key decides the order, and case is ignored, so keys "abc" and "ABC" compare as 0
        // even though equal checks many more fields.
        return getKey().compareToIgnoreCase(another.getKey());
    }

    // Orders by fecha, newest first
    static public class FechaDescComparator implements Comparator<GeoItem>
    {
        @Override
        public int compare(GeoItem o1, GeoItem o2)
        {
            // The arguments are swapped (o2 before o1) to reverse the String order of fecha.
            // Because the comparison is character by character, it follows time order only when
            // fecha has a fixed-width, year-first layout.
            return fechaOf(o2).compareTo(fechaOf(o1));
        }
    }

    /**
     * Package-level helper that reads the private fecha field directly, so the nested comparator
     * does not need the getter.
     */
    static String fechaOf(GeoItem o)
    {
        return o.fecha;
    }
}
