/*
 * A Gson-exposed, parcelable holder of a parent's email and uid, ordered by uid.
 */
package com.pelrelio.sync;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ParentData implements Comparable<ParentData>, Parcelable {
	@com.google.gson.annotations.Expose
	public String email = "";
	@com.google.gson.annotations.Expose
	public String uid = "";

	public ParentData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order here must match the read order in the Parcel constructor: email, then uid.
		dest.writeString(this.email);
		dest.writeString(this.uid);
	}

	@Override
	public int compareTo(@NonNull ParentData o) {
		// Case-sensitive and by uid alone, so two entries with the same uid and different emails
		// compare as equal.
		return this.uid.compareTo(o.uid);
	}

	protected ParentData(Parcel in) {
		this.email = in.readString();
		this.uid = in.readString();
	}

	public static final Parcelable.Creator<ParentData> CREATOR = new Parcelable.Creator<ParentData>() {
		@Override
		public ParentData createFromParcel(Parcel source) {
			return new ParentData(source);
		}

		@Override
		public ParentData[] newArray(int size) {
			return new ParentData[size];
		}
	};
}
