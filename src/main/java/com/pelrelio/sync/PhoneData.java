/*
 * A phone number entry with an image id, an action code and an optional in-memory Drawable. It is
 * parcelable, Gson-exposed on its number, image and action fields, and sorted by number.
 */
package com.pelrelio.sync;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class PhoneData implements Comparable<PhoneData>, Parcelable {
	@com.google.gson.annotations.Expose
	public String snumber = "";
	@com.google.gson.annotations.Expose
	public int img = 0;
	@com.google.gson.annotations.Expose
	public int accion = 0;

	/**
	 * Always empty: neither constructor stores its label argument.
	 */
	private final String label = "";
	private Drawable drawable = null;

	/**
	 * Leaves drawable null; the other constructor sets drawable instead and leaves img at 0.
	 */
	public PhoneData(String snumber, String label, int img, int accion) {
		setSnumber(snumber);
		setImg(img);
		setAccion(accion);
	}

	public int getAccion() {
		return accion;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public int getImg() {
		return img;
	}

	public String getSnumber() {
		return snumber;
	}

	public void setAccion(int accion) {
		this.accion = accion;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public void setImg(int img) {
		this.img = img;
	}

	public void setSnumber(String snumber) {
		this.snumber = snumber;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only number, image id and action are parcelled. A copy rebuilt from a Parcel has a null
		// drawable.
		dest.writeString(this.getSnumber());
		dest.writeInt(this.getImg());
		dest.writeInt(this.getAccion());
	}

	@Override
	public int compareTo(@NonNull PhoneData phoneData) {
		// Ignores case, so "ABC" and "abc" compare as equal.
		return this.getSnumber().compareToIgnoreCase(phoneData.getSnumber());
	}

	public PhoneData(String snumber, String label, Drawable drawable, int accion) {
		setSnumber(snumber);
		setDrawable(drawable);
		setAccion(accion);
	}

	protected PhoneData(Parcel in) {
		this.snumber = in.readString();
		this.img = in.readInt();
		this.accion = in.readInt();
	}

	public static final Parcelable.Creator<PhoneData> CREATOR = new Parcelable.Creator<PhoneData>() {
		@Override
		public PhoneData createFromParcel(Parcel source) {
			return new PhoneData(source);
		}

		@Override
		public PhoneData[] newArray(int size) {
			return new PhoneData[size];
		}
	};
}
