/*
 * Bundles six string lists (bl, shared, locked, wordlist, urllist, dw), a list of MarkersItem, an
 * int history and a packages string so they can move between components as a Parcel or as Gson
 * JSON. The public constructor fills every field through the setters. The Parcel constructor must
 * read the fields in exactly the order writeToParcel writes them. For packages, both the Parcel
 * read and the getter fall back to an empty string.
 */
package com.pelrelio.parent.settings;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.pelrelio.parent.internetperms.MarkersItem;

import java.util.ArrayList;

public class DataFamily implements Parcelable {

    public static final Parcelable.Creator<DataFamily> CREATOR = new Parcelable.Creator<DataFamily>() {
        @Override
        public DataFamily createFromParcel(Parcel in) {
            return new DataFamily(in);
        }

        @Override
        public DataFamily[] newArray(int size) {
            return new DataFamily[size];
        }
    };
    @Expose
    @Keep
    private ArrayList<String> bl;
    @Expose
    @Keep
    private ArrayList<String> shared;

    @Expose
    @Keep
    private ArrayList<String> locked;

    @Expose
    @Keep
    private ArrayList<String> dw;

    @Expose
    @Keep
    private ArrayList<String> wordlist;

    @Expose
    @Keep
    private ArrayList<String> urllist;

    @Expose
    @Keep
    private ArrayList<MarkersItem> markers;

    @Expose
    @Keep
    private int history;

    @Expose
    @Keep
    private String packages;


    /**
     * The setters store the given list references rather than copies, so later changes to a
     * caller's list show through this object. Null arguments are stored as they are.
     */
    public DataFamily(ArrayList<String> blocklist, ArrayList<String> shared, ArrayList<String> locked, ArrayList<String> wordlist,
                      ArrayList<String> urllist, ArrayList<MarkersItem> markersItem, int history, ArrayList<String> digitalWellbeing, String packages) {
        setBl(blocklist);
        setShared(shared);
        setLocked(locked);
        setWordlist(wordlist);
        setUrllist(urllist);
        setMarkers(markersItem);
        setHistory(history);
        setDigitalWellbeing(digitalWellbeing);
        setPackages(packages);
    }



    /**
     * Each read must match the write order in writeToParcel: bl, shared, locked, wordlist,
     * urllist, markers, history, dw, packages. Moving one read would make every later read take
     * another field's data.
     */
    protected DataFamily(Parcel in) {
        bl = in.createStringArrayList();
        shared = in.createStringArrayList();
        locked = in.createStringArrayList();
        wordlist = in.createStringArrayList();
        urllist = in.createStringArrayList();
        markers = new ArrayList<>();
        // readList fills an existing list, so markers is created just before it. MarkersItem's
        // class loader lets the marker objects be rebuilt.
        in.readList(markers, MarkersItem.class.getClassLoader());
        history = in.readInt();
        dw = in.createStringArrayList();
        // If reading packages throws, the field becomes an empty string instead of the whole
        // parcel failing.
        try {
            packages = in.readString();
        }catch (Exception e) {
            packages = "";
        }

    }

    //region GETTER

    public ArrayList<String> getBl() {
        return bl;
    }

    public ArrayList<String> getDigitalWellbeing() {
        return dw;
    }

    public int getHistory() {
        return history;
    }

    public ArrayList<String> getLocked() {
        return locked;
    }

    public ArrayList<MarkersItem> getMarkers() {
        return markers;
    }

    public String getPackages() {
        // A null packages value, whether from the constructor or the setter, comes back as an
        // empty string, so this getter never returns null.
        return packages != null ? packages : "";
    }

    public ArrayList<String> getShared() {
        return shared;
    }

    public ArrayList<String> getUrllist() {
        return this.urllist;
    }

    public ArrayList<String> getWordlist() {
        return wordlist;
    }


    //endregion

    //region SETTER
    public void setBl(ArrayList<String> apps) {
        this.bl = apps;
    }

    public void setDigitalWellbeing(ArrayList<String> apps) {
        this.dw = apps;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public void setLocked(ArrayList<String> apps) {
        this.locked = apps;
    }

    public void setMarkers(ArrayList<MarkersItem> apps) {
        this.markers = apps;
    }

    public void setPackages(String packages) {
        this.packages = packages;
    }


    public void setShared(ArrayList<String> apps) {
        this.shared = apps;
    }

    public void setUrllist(ArrayList<String> apps) {
        this.urllist = apps;
    }

    public void setWordlist(ArrayList<String> apps) {
        this.wordlist = apps;
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a negative length, which createStringArrayList on the reading
        // side turns back into null.
        dest.writeStringList(this.bl);
        dest.writeStringList(this.shared);
        dest.writeStringList(this.locked);
        dest.writeStringList(this.wordlist);
        dest.writeStringList(this.urllist);
        dest.writeList(this.markers);
        dest.writeInt(this.history);
        dest.writeStringList(this.dw);
        dest.writeString(this.packages);
    }
}
