/*
 * Pairs an app name with an integer action code, built directly, parsed from text such as
 * "Maps:30", or restored from a Parcel. toString writes the same name, separator, number shape
 * that parse reads back, as long as the name holds no separator. @SerializedName fixes the JSON
 * keys, and @Keep stops shrinkers from removing the fields.
 */
package com.pelrelio.parent.apps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import kotlin.text.StringsKt;

public class AppAction implements Parcelable, Comparable<AppAction>{
    @Expose
    @SerializedName("mName")
    @Keep
    public String mName;
    @Expose
    @SerializedName("mAction")
    @Keep
    public int mAction;



    public AppAction(String name, long action) {
        this.mName           = name.trim();
        // The cast keeps only the low 32 bits, so 4294967297L becomes 1; a null name throws on
        // trim.
        this.mAction = (int) action;
    }

    public AppAction(String name, int action) {
        this.mName      = name.trim();
        this.mAction = action;
    }

    public int compareTo(AppAction a) {
        // Case-sensitive: "Zoo" sorts before "apps" because uppercase letters come first in char
        // order.
        return StringsKt.compareTo(this.mName, a.mName, false);
    }

    public int getAction() {
        return mAction;
    }

    public String         getName() {
        return this.mName;
    }

    public static AppAction parseWithAction(String item, String separator, int action) {
        if (item == null) return null;
        // separator is a regular expression; an item made only of separators, such as ":" split on
        // ":", gives zero parts and returns null.
        String[] splits = item.split(separator);
        if (splits.length == 0) return null;
        splits[0] = splits[0].trim();
        // Text after the first separator is ignored, and the caller's action is used instead.
        if (!splits[0].isEmpty()) return new AppAction(splits[0], action);
        return null;
    }

    public static AppAction parse(String item, String separator) {
        if (item == null) return null;
        String[] splits = item.split(separator);
        // split drops trailing empty parts, so "Maps:" yields one part and returns null; parts
        // after the second are ignored.
        if (splits.length < 2) return null;
        splits[0] = splits[0].trim();
        splits[1] = splits[1].trim();
        if (splits[0].isEmpty() || splits[1].isEmpty()) return null;
        String name = splits[0];
        int duration;
        try {
            // Text that is not an int, such as "ten" or a value past Integer.MAX_VALUE, makes
            // parse return null rather than throw.
            duration = Integer.parseInt(splits[1]);
        } catch (Exception e) {
            return null;
        }
        return new AppAction(name, duration);
    }

    public String         toString() {
        return this.format(":");
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeInt(this.mAction);
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public String         format(String separator) {
        return this.mName + separator + this.mAction;
    }

    protected AppAction(Parcel in) {
        this.mName      = in.readString();
        this.mAction = in.readInt();
    }

    public static final Creator<AppAction> CREATOR = new Creator<AppAction>() {
        @Override
        public AppAction createFromParcel(Parcel in) {
            return new AppAction(in);
        }

        @Override
        public AppAction[] newArray(int size) {
            return new AppAction[size];
        }
    };
}
