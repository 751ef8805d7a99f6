/*
 * Performs the deferred upload of FamilySync.uploadFamily once the remote filter lookup has
 * answered. As the NotificationSource given to fetchRemoteState, it passes isReady on to the
 * caller's isReady and makes reset build and send the update. FamilyUploadCallback then reports
 * the result. The map mirrors uploadFamily's non-dirty path, except that the school filter is read
 * from prefs at reset time, after the lookup has stored it.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.internetperms.FamilyObject;
import com.pelrelio.parent.internetperms.MarkersItem;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.parent.settings.DataFamily;

import java.util.Arrays;
import java.util.Map;

import app.attrs.InterfacePrefs;

/**
 * Sube los datos del dispositivo una vez consultado el filtro remoto,
 * usando el school filter guardado en ese momento.
 */
class FamilyUploader implements NotificationSource {
    final InterfacePrefs pref;
    /**
     * A single-slot array shared with uploadFamily; reset replaces its map with a fresh one.
     */
    final Map[] deviceTasks;
    final String key;
    /**
     * The new kpp value, or null when it matched the stored one and is left out.
     */
    final String packages;
    final Context context;
    final DataFamily child;
    /**
     * The saved school filter read before the lookup; FamilyUploadCallback stores it as the
     * current filter on success.
     */
    final String save;
    final NotificationSource notificationSource;

    FamilyUploader(Map[] deviceTasks, String key, InterfacePrefs pref, Context context, String packages, DataFamily child, String save, NotificationSource notificationSource) {
        this.deviceTasks = deviceTasks;
        this.key = key;
        this.pref = pref;
        this.context = context;
        this.packages = packages;
        this.child = child;
        this.save = save;
        this.notificationSource = notificationSource;
    }

    @Override
    public boolean isReady() {
        // A failed lookup is passed straight on, and no upload is made.
        notificationSource.isReady();
        return false;
    }

    @Override
    public void reset() {
        // Reads the school filter the lookup just stored: basefilterEdit after onFilterReady, or
        // "" after onCode17.
        deviceTasks[0] = FamilySync.buildBaseMap(key, "", pref.getFamilySchoolFilter(key));
        FilterSyncManager.clearFilters(context, key, deviceTasks[0]);
        if (packages != null) {
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "kpp", packages);
        }

        if (child.getDigitalWellbeing() != null && !(child.getDigitalWellbeing().isEmpty())) {
            FamilySync.putDigitalWellbeingMap(key, new PlannerGrid(context, key, child.getDigitalWellbeing()), deviceTasks[0]);
        }

        try {
            // A null list from child makes the size call throw, and the path is written as null
            // instead.
            String[] bl = new String[child.getBl().size()];
            int iter = 0;
            for (String el : child.getBl()) {
                bl[iter] = el;
                iter++;
            }
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "bl/", Arrays.asList(bl));
        } catch (Exception drop) {
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "bl/", null);
        }

        try {
            FamilyObject[] ma = new FamilyObject[child.getMarkers().size()];
            int i = 0;
            for (MarkersItem el : child.getMarkers()) {
                ma[i] = new FamilyObject(el.getUrl(), el.getDescrip());
                i++;
            }
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "marked/", Arrays.asList(ma));
        } catch (Exception drop) {
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "marked/", null);
        }

        try {
            String[] sh = new String[child.getShared().size()];
            int i = 0;
            for (String el : child.getShared()) {
                sh[i] = el;
                i++;
            }
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/shared/", Arrays.asList(sh));
        } catch (Exception e) {
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/shared/", null);
        }

        try {
            String[] lo = new String[child.getLocked().size()];
            int i = 0;
            for (String el : child.getLocked()) {
                lo[i] = el;
                i++;
            }
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/locked/", Arrays.asList(lo));
        } catch (Exception e) {
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/locked/", null);
        }

        try {
            String[] wo = new String[child.getWordlist().size()];
            int i = 0;
            for (String el : child.getWordlist()) {
                wo[i] = el;
                i++;
            }
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/words/", Arrays.asList(wo));
        } catch (Exception e) {
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/words/", null);
        }

        try {
            String[] ur = new String[child.getUrllist().size()];
            int i = 0;
            for (String el : child.getUrllist()) {
                ur[i] = el;
                i++;
            }
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/wordsplus/", Arrays.asList(ur));
        } catch (Exception e) {
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "categories/0/wordsplus/", null);
        }
        deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "history/", child.getHistory());
        // filterkind is fixed at 1, as in uploadFamily.
        deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "filterkind/", 1);
        DatabasePaths.getRegionRef().getReference().updateChildren(deviceTasks[0], new FamilyUploadCallback(this));
    }
}
