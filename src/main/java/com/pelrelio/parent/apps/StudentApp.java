/*
 * Holds one app of a student profile with a server and a local flag set, and derives allowed,
 * blocked and pinned from bits 1, 2 and 4 of whichever set applies. Instances compare by package
 * name only and can be passed through a Parcel.
 */
package com.pelrelio.parent.apps;

import android.os.Parcel;
import android.os.Parcelable;

import app.attrs.AppConfig;

public class StudentApp implements Parcelable {
    private final String profileId;
    private final String packageName;
    private String label;
    private int serverFlags;
    private int localFlags;

    public StudentApp(String profileId, String packageName, String label, int serverFlags, int localFlags, boolean isInstalled) {
        this.profileId = profileId;
        // Both strings are trimmed, so a null package name or label throws NullPointerException.
        this.packageName = packageName.trim();
        this.label = label.trim();
        this.serverFlags = serverFlags;
        this.localFlags = localFlags;
    }

    public static boolean isSystemApp(String packageName) {
        // Null counts as a system app; any other name counts only when it equals an entry of
        // AppConfig.blockedPackages.
        if (packageName == null) {
            return true;
        } else {
            for (String name : AppConfig.blockedPackages) {
                if (packageName.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    public int getFlags() {
        // Local flags win unless they are -1, then server flags, then 0. Example: local -1 with
        // server 6 gives 6, blocked and pinned. Local 1 with server 2 gives 1, allowed and not
        // blocked.
        if (localFlags == -1) {
            return  serverFlags != -1 ? serverFlags : 0;
        } else {
            return localFlags == -1 ? 0 : localFlags;
        }
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isAllowed() {
        return 1 == (getFlags() & 1);
    }

    public boolean isBlocked() {
        return 2 == (getFlags() & 2);
    }

    @Override
    public boolean equals(Object object) {
        // Equality ignores profileId, label and flags, matching hashCode below.
        if (!(object instanceof StudentApp)) {
            return false;
        } else {
            StudentApp app = (StudentApp) object;
            return this.packageName.equals(app.getPackageName());
        }
    }

    @Override
    public int hashCode() {
        return this.packageName.hashCode();
    }

    public boolean isPinned() {
        return 4 == (getFlags() & 4);
    }

    public void setServerFlags(int flags) {
        if (this.serverFlags != flags) {
            this.serverFlags = flags;
            return;
        } else {
            return;
        }
    }

    public void setLocalFlags(int flags) {
        if (this.localFlags != flags) {
            this.localFlags = flags;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }


    /*
     *
     * Android java executable methods
     *
     * */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in the Parcel constructor, which also skips
        // trimming.
        parcel.writeString(profileId);
        parcel.writeString(packageName);
        parcel.writeString(label);
        parcel.writeInt(serverFlags);
        parcel.writeInt(localFlags);
    }

    public static final Parcelable.Creator<StudentApp> CREATOR = new Parcelable.Creator<StudentApp>() {
        @Override
        public StudentApp createFromParcel(Parcel parcel) {
            return new StudentApp(parcel);
        }

        @Override
        public StudentApp[] newArray(int size) {
            return new StudentApp[size];
        }
    };

    protected StudentApp(Parcel parcel) {
        profileId = parcel.readString();
        packageName = parcel.readString();
        label = parcel.readString();
        serverFlags = parcel.readInt();
        localFlags = parcel.readInt();
    }
}
