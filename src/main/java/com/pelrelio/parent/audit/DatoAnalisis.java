package com.pelrelio.parent.audit;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

public class DatoAnalisis implements Parcelable {

    @Expose
    private String url;
    @Expose
    private int cont;


    public DatoAnalisis(String url, int cont) {
        this.setUrl(url);
        this.setCont(cont);
    }

    public int getCont() {
        return cont;
    }

    /**
     * Two stats are equal only when both url and count match, so the same URL with different
     * counts counts as distinct.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DatoAnalisis other = (DatoAnalisis) obj;
        if (this.getCont() != other.getCont())
            return false;
        if (this.getUrl() == null) {
            if (other.getUrl() != null)
                return false;
        } else if (!this.getUrl().equals(other.getUrl()))
            return false;
        return true;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Uses the same fields as equals, so equal stats always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime*result + this.getCont();
        result = prime*result +
                ((this.getUrl() == null) ? 0 : this.getUrl().hashCode());
        return result;
    }

    public void setCont(int cont) { this.cont = cont; }

    public void setUrl(String url) { this.url = url; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getUrl());
        dest.writeInt(this.getCont());
    }

    public static final Creator<DatoAnalisis> CREATOR = new Creator<DatoAnalisis>() {
        @Override
        public DatoAnalisis createFromParcel(Parcel in) {
            return new DatoAnalisis(in);
        }

        @Override
        public DatoAnalisis[] newArray(int size) {
            return new DatoAnalisis[size];
        }
    };

    /**
     * Reads url then cont, mirroring writeToParcel.
     */
    protected DatoAnalisis(Parcel in) {
        url = in.readString();
        cont = in.readInt();
    }

}
