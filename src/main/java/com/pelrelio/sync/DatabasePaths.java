/*
 * Builds database locations for the sync code. It returns plain slash-separated path strings and
 * references rooted in one of two databases. The "ap" and "settings" nodes are always read from
 * the default database. Every other reference goes through getRegionRef, which picks a regional
 * database URL by the index returned by AuthSyncManager.getSyncInterval.
 */
package com.pelrelio.sync;

import app.attrs.AppConfig;

import database.wrapper.ReferenceCache;
import database.wrapper.ReferenceWrapper;

public class DatabasePaths extends SyncHelper {

    public static ReferenceWrapper getStepPath(String userId) {
        // Resolves to stp/<userId>/pa in the regional database.
        return getRegionRef().getReference().child("stp").child(userId).child("pa");
    }

    /**
     * The string helpers only build text ending in "/", for example "nt/abc/" for device "abc".
     * They resolve nothing against a database.
     */
    public static String getNtPath(String deviceId) {
        return "nt/" + deviceId + "/";
    }


    public static String getFamilySchoolPath(String deviceSection) {
        return "family/" + deviceSection + "/sc/";
    }

    public static String getSaveSchoolPath(String deviceSection) {
        return "saveschool/" + deviceSection + "/";
    }

    public static String getSaveFamilyPath(String deviceSection) {
        return "savefamily/" + deviceSection + "/";
    }

    // Uses the configured regional database when the stored index points into the URL list.
    public static ReferenceCache getRegionRef() {
        // Index 0, negative values and out-of-range values all fall back to the default instance.
        // For example, with 3 URLs, an index of 2 selects firebaseUrls[2], while 3 or 0 gives the
        // default instance.
        int syncInterval = AuthSyncManager.getSyncInterval();

        if (syncInterval > 0 && syncInterval < AppConfig.firebaseUrls.length) {
            return ReferenceCache.getInstance(AppConfig.firebaseUrls[syncInterval]);
        }
        return ReferenceCache.getDefaultInstance();
    }

    public static ReferenceCache getDefaultRef() {
        return ReferenceCache.getDefaultInstance();
    }

    /**
     * Applies the same test as getRegionRef. It is true exactly when a regional URL would be used.
     */
    public static boolean isRegionValid() {
        int syncInterval = AuthSyncManager.getSyncInterval();

        if (syncInterval > 0 && syncInterval < AppConfig.firebaseUrls.length) {
            return true;
        }

        return false;
    }

    public static String getFamilyPath(String deviceSection) {
        return "family/" + deviceSection + "/";
    }

    /**
     * Read from the default database whatever the region index is, like getSettingsRef.
     */
    public static ReferenceWrapper getApRef(String deviceSection) {
        return getDefaultRef().getReference().child("ap").child(deviceSection);
    }

    public static ReferenceWrapper getDevicesRef(String deviceSection) {
        return getRegionRef().getReference().child("devices").child(deviceSection);
    }

    public static ReferenceWrapper getEventFamilyRef(String deviceSection) {
        return getRegionRef().getReference().child("eventfamily").child(deviceSection);
    }

    public static ReferenceWrapper getFamilyRef(String deviceSection) {
        return getRegionRef().getReference().child("family").child(deviceSection);
    }

    public static ReferenceWrapper getNavFamilyRef(String deviceSection) {
        return getRegionRef().getReference().child("navfamily").child(deviceSection);
    }

    public static ReferenceWrapper getNtRef(String deviceId) {
        return getRegionRef().getReference().child("nt").child(deviceId);
    }

    public static ReferenceWrapper getPositionFamilyRef(String deviceSection) {
        return getRegionRef().getReference().child("positionfamily").child(deviceSection);
    }

    public static ReferenceWrapper getSaveFamilyRef(String deviceSection) {
        return getRegionRef().getReference().child("savefamily").child(deviceSection);
    }

    public static ReferenceWrapper getSearchFamilyRef(String deviceSection) {
        return getRegionRef().getReference().child("searchfamily").child(deviceSection);
    }

    /**
     * DeviceSyncManager2 watches this node for every registered section. A shared listener takes
     * the section from the snapshot key, so this path must end with the section.
     */
    public static ReferenceWrapper getSettingsRef(String section) {
        return getDefaultRef().getReference().child("settings").child(section);
    }

    public static ReferenceWrapper getStatesRef(String deviceSection) {
        return getRegionRef().getReference().child("states").child(deviceSection);
    }
}
