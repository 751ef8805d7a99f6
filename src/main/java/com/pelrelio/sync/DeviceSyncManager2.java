/*
 * Keeps each linked device's settings node mirrored into InterfacePrefs and tells registered
 * SyncListeners whenever a mirror changes. All state is static. It holds a Vector of listeners, a
 * map from section to the reference being watched, and per-section synced flags. One shared
 * ValueListener serves every section. registerDevice and updateDevices decide which sections it
 * watches, and addListener or registerDevice must run first so a context is available. syncAll
 * separately reads each section's settings once in sequence, stopping early when one shows a
 * pending database move.
 */
package com.pelrelio.sync;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.attrs.InterfacePrefs;

import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.ValueListener;

import perms.DevicePermissions;

public class DeviceSyncManager2 {

    /**
     * Guarded by synchronized blocks on itself. The two maps below are used without locking.
     */
    private static final Vector<SyncListener> listeners = new Vector<>();
    private static final HashMap<String, ReferenceWrapper> registeredDevices = new HashMap<>();
    /**
     * Set to true once a section's settings have been stored. unregisterDevice does not clear its
     * entry.
     */
    private static final HashMap<String, Boolean> syncedFlags = new HashMap<>();


    /**
     * Holds the application context, not the caller's. It starts empty, so events arriving before
     * addListener or registerDevice are ignored.
     */
    private static WeakReference<Context> contextRef = new WeakReference<>(null);

    /**
     * Shared by all watched sections. snapshot.getKey() is the section, because each ref ends at
     * settings/<section>.
     */
    private static final ValueListener deviceListener = new ValueListener() {
        @Override
        public void onValueChanged(SnapshotWrapper snapshot) {
            try {
                Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                InterfacePrefs pref = InterfacePrefs.getInstance(context);
                String section = snapshot.getKey();
                if (snapshot.getValue() != null) {
                    // These defaults apply when the node has a value but no children. They give 7
                    // days and 1 for every toggle.
                    int fdays = 7;
                    int camera = 1;
                    int micro = 1;
                    int settings = 1;
                    int addapps = 1;
                    int alert = 1;

                    if (snapshot.hasChildren()) {
                        fdays = SyncHelper.getInt(snapshot, "fdays", 7);

                        SnapshotWrapper tgs = snapshot.hasChild("tgs")
                                ? snapshot.child("tgs")
                                : null;

                        if (tgs != null) {
                            camera = SyncHelper.getInt(tgs, "camera", 1);
                            micro = SyncHelper.getInt(tgs, "micro", 1);
                            // Inside "tgs", the defaults differ: settings and addapps default to 0
                            // while the other toggles default to 1.
                            settings = SyncHelper.getInt(tgs, "settings", 0);
                            addapps = SyncHelper.getInt(tgs, "addapps", 0);
                            alert = SyncHelper.getInt(tgs, "alert", 1);
                        }
                    }

                    int rdb = SyncHelper.getInt(snapshot, "rdb", 0);
                    // trdb defaults to rdb, so an absent "trdb" counts as no move pending. For
                    // example, rdb=2 with trdb=1 starts periodic sync with 2, while rdb=2 alone
                    // resumes sync.
                    int trdb = SyncHelper.getInt(snapshot, "trdb", rdb);
                    pref.setTrdb(trdb);
                    pref.setRdb(rdb);

                    if (rdb != trdb) {
                        AuthSyncManager.startPeriodicSync(context, rdb);
                    } else {
                        AuthSyncManager.resumeSync();
                    }

                    // alert is not part of the encoded permissions. It is stored separately below.
                    DevicePermissions newPerm = new DevicePermissions();
                    newPerm.setCamera(camera);
                    newPerm.setMicro(micro);
                    newPerm.setSettings(settings);
                    newPerm.setAddApps(addapps);

                    pref.setFamilyAndSettingsPerms(section, newPerm.encode());
                    pref.setFamilyAndSettingsPermsAlert(section, alert);
                    pref.setSettingsFDays(section, fdays);
                } else {
                    // A deleted settings node resets the section to empty permissions, alert 0 and
                    // 7 days.
                    pref.setFamilyAndSettingsPerms(section, "");
                    pref.setFamilyAndSettingsPermsAlert(section, 0);
                    pref.setSettingsFDays(section, 7);
                }

                // Only a fully processed snapshot marks the section synced. The catch path still
                // notifies listeners but leaves the flag unset.
                syncedFlags.put(section, true);
                notifyListeners();
            } catch (Exception ignored) {
                notifyListeners();
            }
        }

        @Override
        public void onError(EventResult error) {
            try {
                // A read error is reported to every listener as onCanceled. The section stays in
                // registeredDevices, so registerDevice will not re-attach it.
                cancelListeners();
            } catch (Exception ignored) { }
        }
    };


    private static void notifyListeners() {
        try {
            // The lock is held while each onLoaded runs.
            synchronized (listeners) {
                Enumeration<SyncListener> enumerate = listeners.elements();
                while (enumerate.hasMoreElements()) {
                    SyncListener listener = enumerate.nextElement();
                    listener.onLoaded();
                }
            }
        } catch (Exception ignored) { }
    }

    private static void cancelListeners() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> enumerate = listeners.elements();
                while (enumerate.hasMoreElements()) {
                    SyncListener listener = enumerate.nextElement();
                    listener.onCanceled();
                }
            }
        } catch (Exception ignored) { }
    }

    public static void addListener(Context context, SyncListener listener) {
        try {
            SyncHelper.rememberContext(context);
            contextRef = new WeakReference<>(context.getApplicationContext());

            synchronized (listeners) {
                // Adding a listener that is already present does not duplicate it. Instead it gets
                // an immediate onLoaded.
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                } else {
                    listener.onLoaded();
                }
            }
        } catch (Exception ignored) { }
    }

    public static void removeListener(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception ignored) { }
    }

    public static boolean isDeviceSynced(String section) {
        // A section that was never stored returns false, and so does an empty string. A null
        // section throws.
        if (!section.isEmpty() && syncedFlags.containsKey(section)) {
            return Boolean.TRUE.equals(syncedFlags.get(section));
        }
        return false;
    }

    public static void registerDevice(Context context, String section) {
        try {
            SyncHelper.rememberContext(context);
            contextRef = new WeakReference<>(context.getApplicationContext());

            // At most one reference per section is kept, so repeated registration attaches no
            // second listener.
            if (!registeredDevices.containsKey(section)) {
                ReferenceWrapper ref = DatabasePaths.getSettingsRef(section);
                ref.addValueListenerSynced(deviceListener);
                registeredDevices.put(section, ref);
            }
        } catch (Exception ignored) { }
    }

    public static void unregisterDevice(String section) {
        try {
            if (registeredDevices.containsKey(section)) {
                ReferenceWrapper ref = registeredDevices.get(section);
                if (ref != null) ref.removeValueListener(deviceListener);
                registeredDevices.remove(section);
            }
        } catch (Exception ignored) { }
    }

    public static void updateDevices(Context context, ArrayList<String> devices) {
        ArrayList<String> toRemove = new ArrayList<>();

        // Sections to drop are collected first, because unregisterDevice removes from the map
        // being iterated. Example: with {A,B} registered and [B,C] requested, A is unregistered
        // and C registered.
        for (Map.Entry<String, ReferenceWrapper> entry : registeredDevices.entrySet()) {
            String section = entry.getKey();
            if (devices.indexOf(section) < 0) {
                toRemove.add(section);
            }
        }

        for (String section: toRemove) {
            unregisterDevice(section);
        }

        for (String section: devices) {
            if (!registeredDevices.containsKey(section)) {
                registerDevice(context, section);
            }
        }
    }

    public static void refreshDevices(Context context) {
        InterfacePrefs pref = InterfacePrefs.getInstance(context.getApplicationContext());
        DeviceRepository devicesRepository = new DeviceRepository(context.getApplicationContext());
        // Each device keyword maps to a section through prefs. Empty sections are skipped and
        // duplicates are dropped.
        ArrayList<String> devices = devicesRepository.getDevices();
        ArrayList<String> sections = new ArrayList<>();

        for (String keyword : devices) {
            String section = pref.getDevicesSection(keyword);
            if (!section.isEmpty() && sections.indexOf(section) < 0) {
                sections.add(section);
            }
        }

        updateDevices(context, sections);
    }

    public static void syncAll(Context context, SyncDoneCallback callback) {
        InterfacePrefs pref = InterfacePrefs.getInstance(context.getApplicationContext());
        DeviceRepository devicesRepository = new DeviceRepository(context.getApplicationContext());
        ArrayList<String> devices = devicesRepository.getDevices();
        ArrayList<String> sections = new ArrayList<>();

        for (String keyword : devices) {
            String section = pref.getDevicesSection(keyword);
            if (!section.isEmpty() && sections.indexOf(section) < 0) {
                sections.add(section);
            }
        }

        // With no linked sections, rdb and trdb are both set to the current sync interval, so they
        // are equal, and the callback runs at once.
        if (sections.isEmpty()) {
            pref.setRdb(AuthSyncManager.getSyncInterval());
            pref.setTrdb(AuthSyncManager.getSyncInterval());
            callback.onSyncDone();
        } else {
            syncNext(context, sections, callback);
        }
    }

    // Reads the settings of each section in turn until one reports a pending database move.
    private static void syncNext(Context context, ArrayList<String> sections, SyncDoneCallback callback) {
        InterfacePrefs pref = InterfacePrefs.getInstance(context);
        if (sections.isEmpty()) {
            callback.onSyncDone();
            return;
        }

        // Consumes the shared list, so each step passes a shorter list on and the chain ends when
        // the list is empty.
        String section = sections.get(0);
        sections.remove(0);

        // addValueListener delivers one value and then removes the listener, so a later settings
        // change does not restart the chain.
        DatabasePaths.getSettingsRef(section).addValueListener(new ValueListener() {
            @Override
            public void onValueChanged(SnapshotWrapper snapshot) {
                if (snapshot.getValue() != null) {
                    int rdb = SyncHelper.getInt(snapshot, "rdb", 0);
                    int trdb = SyncHelper.getInt(snapshot, "trdb", rdb);
                    pref.setRdb(rdb);
                    pref.setTrdb(trdb);

                    // A pending move (rdb differs from trdb) ends the chain early. Sections after
                    // it are not read.
                    if (rdb !=  trdb) {
                        callback.onSyncDone();
                    } else {
                        syncNext(context, sections, callback);
                    }
                } else {
                    // A missing node or a read error calls handleSyncFailure, and onSyncDone is
                    // not called on that path.
                    LocalSyncService.getInstance(context).handleSyncFailure();
                }
            }

            @Override
            public void onError(EventResult error) {
                LocalSyncService.getInstance(context).handleSyncFailure();
            }
        });
    }

    public interface SyncDoneCallback {
        void onSyncDone();
    }
}
