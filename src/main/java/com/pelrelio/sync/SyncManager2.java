/*
 * Keeps one database value listener per watched device, copies each device snapshot into cached
 * per-device preferences, and then tells every registered SyncCallback whether the device's home
 * filter fields changed. addListener or watch must run before a snapshot arrives, because the
 * shared listener reads appContext and only those two methods set it. A snapshot that arrives
 * earlier fails inside the catch and is reported with an empty id as unchanged. watchAll
 * reconciles the watched set against a list of ids. A device whose active accounts no longer
 * include the current user is unlinked.
 */
package com.pelrelio.sync;

import android.content.Context;
import android.util.Log;

import app.attrs.InterfacePrefs;
import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.ValueListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SyncManager2 {

    /**
     * The dispatch, add and remove methods all synchronize on this vector, so a listener cannot be
     * added or removed while results are being delivered.
     */
    private static final Vector<SyncCallback> listeners = new Vector<>();
    /**
     * Maps a device id to the reference that carries watchCallback. A key that is present means
     * that device is being watched.
     */
    private static final HashMap<String, ReferenceWrapper> watchers = new HashMap<>();
    /**
     * Set by addListener and watch, and null until one of them runs.
     */
    private static android.content.Context appContext;

    /** Contexto de aplicación usado por el listener de valores. */
    static android.content.Context getAppContext() {
        return appContext;
    }

    /** Reenvía el resultado a los listeners registrados. */
    static void notifyResult(String deviceId, boolean changed) { dispatchResult(deviceId, changed); }

    /** Reenvía la cancelación a los listeners registrados. */
    static void notifyCanceled() { dispatchCanceled(); }

    /**
     * This single instance serves every watched device. snapshot.getKey() tells which device an
     * update belongs to, and unwatch removes this same instance.
     */
    private static final ValueListener watchCallback = new ValueListener() {
        @Override
        public void onValueChanged(SnapshotWrapper snapshot) {
            Context ctx = null;
            // Starts empty so that the catch below can still report a result when the failure
            // happens before the key is read.
            String hijoIdFirebase = "";
            try {
                ctx = getAppContext().getApplicationContext();
                InterfacePrefs prefs = InterfacePrefs.getInstance(ctx);
                hijoIdFirebase = snapshot.getKey();

                // Read before the snapshot's filterperms is stored further down, so it holds the
                // previous value to compare against.
                long cachedPerms = prefs.getDevicesFilterPerms(hijoIdFirebase);
                boolean changed = false;
                boolean isUnlinked = false;
                if (snapshot.getValue() != null) {
                    String deviceInfo = SyncHelper.getNestedString(snapshot, "android", "");
                    String primaryEmail = SyncHelper.getNestedString(snapshot, "homeemail", "");
                    String secondaryEmail = SyncHelper.getNestedString(snapshot, "homeemail2", "");
                    String emails = SyncHelper.getNestedString(snapshot, "homeactive", "");
                    int homeMode = SyncHelper.getInt(snapshot, "homemode", 0);
                    int kindHome = SyncHelper.getInt(snapshot, "kindhome", 0);
                    String homeFil = SyncHelper.getNestedString(snapshot, "homefil", "");
                    String homeSub = SyncHelper.getNestedString(snapshot, "homesub", "");
                    String homeSubject = SyncHelper.getNestedString(snapshot, "homesubject", "");
                    String secBase = SyncHelper.getNestedString(snapshot, "secbase", "");
                    String schedule = SyncHelper.getNestedString(snapshot, "schedule", "");
                    String givenName = SyncHelper.getNestedString(snapshot, "givenname", "");
                    String uid = SyncHelper.getNestedString(snapshot, "uid", "");
                    long filterPerms = SyncHelper.getLong(snapshot, "filterperms", 0);
                    String packages = SyncHelper.getNestedString(snapshot, "packages", "");
                    // A negative cached value records no perms change. Otherwise the stored change
                    // flag says whether filterperms differs, so a cached 4 and a new 6 store true.
                    if (cachedPerms < 0) {
                        prefs.setDevicesFilterPermsChange(hijoIdFirebase, false);
                    } else {
                        changed = filterPerms != cachedPerms;
                        prefs.setDevicesFilterPermsChange(hijoIdFirebase, changed);
                    }
                    // The changed flag that is reported comes from homefil, homesub and
                    // homesubject only. Each is compared with its cached value before the setters
                    // just below overwrite it.
                    changed = !homeFil.equals(prefs.getDevicesHomeFil(hijoIdFirebase))
                            || !homeSub.equals(prefs.getDevicesHomeSub(hijoIdFirebase));
                    changed = changed || !homeSubject.equals(prefs.getDevicesHomeSubject(hijoIdFirebase));
                    prefs.setDevicesHomeFil(hijoIdFirebase, homeFil);
                    prefs.setDevicesHomeSub(hijoIdFirebase, homeSub);
                    prefs.setDevicesHomeSubject(hijoIdFirebase, homeSubject);
                    prefs.setHijoNombre(hijoIdFirebase, givenName);
                    prefs.setHijoUid(hijoIdFirebase, uid);
                    // Also stores the reverse mapping from the uid back to the device id.
                    prefs.setHijoUidReverse(uid, hijoIdFirebase);
                    prefs.setDevicesEmail(hijoIdFirebase, primaryEmail);
                    prefs.setDevicesEmail2(hijoIdFirebase, secondaryEmail);
                    // homeactive holds one or two active account ids separated by a comma. The
                    // device counts as unlinked when the current user's id matches neither of
                    // them, and always when the field is empty.
                    if (!emails.isEmpty()) {
                        String myUid = AuthSyncManager.getCurrentUserId();
                        if (emails.contains(",")) {
                            // A limit of -1 keeps trailing empty parts, so "a," splits into ["a",
                            // ""] and index 1 exists. A third id after a second comma is ignored.
                            String[] emailArr = emails.split(",", -1);
                            prefs.setDevicesEmailActive(hijoIdFirebase, emailArr[0]);
                            prefs.setDevicesEmailActive2(hijoIdFirebase, emailArr[1]);
                            isUnlinked = !myUid.equals(emailArr[0]) && !myUid.equals(emailArr[1]);
                        } else {
                            prefs.setDevicesEmailActive(hijoIdFirebase, emails);
                            prefs.setDevicesEmailActive2(hijoIdFirebase, "");
                            isUnlinked = !myUid.equals(emails);
                        }
                    } else {
                        prefs.setDevicesEmailActive(hijoIdFirebase, "");
                        prefs.setDevicesEmailActive2(hijoIdFirebase, "");
                        isUnlinked = true;
                    }
                    prefs.setDevicesHomeMode(hijoIdFirebase, homeMode);
                    prefs.setDevicesKindHome(hijoIdFirebase, kindHome);
                    prefs.setDevicesSection(hijoIdFirebase, secBase);
                    prefs.setDevicesSchedule(hijoIdFirebase, schedule);
                    prefs.setDevicesFilterPerms(hijoIdFirebase, filterPerms);
                    prefs.setDevicePackages(hijoIdFirebase, packages);
                    prefs.setDevicesAndSettings(hijoIdFirebase, deviceInfo);
                } else {
                    prefs.setHijoNombre(hijoIdFirebase, "");
                    prefs.setHijoUid(hijoIdFirebase, "");
                    prefs.setDevicesEmail(hijoIdFirebase, "");
                    prefs.setDevicesEmail2(hijoIdFirebase, "");
                    prefs.setDevicesEmailActive(hijoIdFirebase, "");
                    prefs.setDevicesEmailActive2(hijoIdFirebase, "");
                    prefs.setDevicesHomeFil(hijoIdFirebase, "");
                    prefs.setDevicesHomeSub(hijoIdFirebase, "");
                    prefs.setDevicesHomeSubject(hijoIdFirebase, "");
                    prefs.setDevicesHomeMode(hijoIdFirebase, 0);
                    prefs.setDevicesKindHome(hijoIdFirebase, -1);
                    prefs.setDevicesSection(hijoIdFirebase, "");
                    prefs.setDevicesSchedule(hijoIdFirebase, "");
                    prefs.setDevicesFilterPerms(hijoIdFirebase, 0L);
                    prefs.setDevicePackages(hijoIdFirebase, "");
                    prefs.setDevicesAndSettings(hijoIdFirebase, "");
                }

                if (isUnlinked) {
                    // El usuario actual ya no figura como activo: se selecciona otro dispositivo y se desvincula
                    DeviceRepository repo;
                    ArrayList<PhoneData> devices;
                    // When the unlinked device equals SELECTED and the list has more than one
                    // entry, the first other device in the list is selected before the unlink.
                    if (DeviceRepository.SELECTED.equals(hijoIdFirebase)
                            && (devices = (repo = new DeviceRepository(getAppContext())).getList()).size() > 1) {
                        for (PhoneData device : devices) {
                            if (!device.snumber.equals(hijoIdFirebase)) {
                                repo.selectDevice(device.snumber);
                                break;
                            }
                        }
                    }
                    CloudFunctions.unlinkDevice(getAppContext(), hijoIdFirebase);
                    prefs.markHijoRegistered(hijoIdFirebase);
                    DeviceSyncManager2.refreshDevices(getAppContext());
                    Log.w("needunlink", hijoIdFirebase);
                } else {
                    // Both branches mark the device registered and refresh the device list, and
                    // only the unlinked branch calls unlinkDevice first.
                    prefs.markHijoRegistered(hijoIdFirebase);
                    DeviceSyncManager2.refreshDevices(getAppContext());
                }
                try {
                    SyncManager2.notifyResult(hijoIdFirebase, changed);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
                // An exception from the preference updates, the unlink or the refresh lands here,
                // and the device is still reported, with changed forced to false.
                try {
                    SyncManager2.notifyResult(hijoIdFirebase, false);
                } catch (Exception ignored2) {
                }
            }
        }

        @Override
        public void onError(EventResult event) {
            // A database error on any watched device reaches every listener as a cancellation with
            // no device id.
            try {
                SyncManager2.notifyCanceled();
            } catch (Exception ignored) {
            }
        }
    };

    // ── Dispatch ──────────────────────────────────────────────────────

    private static void dispatchResult(String deviceId, boolean changedFlag) {
        // Delivers on the caller's thread while holding the listeners lock. An exception from one
        // listener stops delivery to the listeners after it.
        try {
            synchronized (listeners) {
                Enumeration<SyncCallback> elem = listeners.elements();
                while (elem.hasMoreElements()) {
                    elem.nextElement().onResult(deviceId, changedFlag);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void dispatchCanceled() {
        try {
            synchronized (listeners) {
                Enumeration<SyncCallback> elem = listeners.elements();
                while (elem.hasMoreElements()) {
                    elem.nextElement().onCanceled();
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ── Public API ────────────────────────────────────────────────────

    public static void addListener(Context context, SyncCallback callback) {
        // Also records the application context that watchCallback needs. A callback that is
        // already registered is not added twice and instead gets onResult with an empty id and
        // false.
        try {
            SyncHelper.rememberContext(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!listeners.contains(callback)) {
                    listeners.addElement(callback);
                } else {
                    callback.onResult("", false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void watch(Context context, String deviceId) {
        try {
            SyncHelper.rememberContext(context);
            appContext = context.getApplicationContext();
            if (!watchers.containsKey(deviceId)) {
                InterfacePrefs.getInstance(context).getDevicesSection(deviceId);
                ReferenceWrapper ref = DatabasePaths.getDevicesRef(deviceId);
                // The reference is stored only after the listener is attached, so if attaching
                // throws, the id stays unwatched and a later call tries again.
                ref.addValueListenerSynced(watchCallback);
                watchers.put(deviceId, ref);
            }
        } catch (Exception ignored) {
        }
    }

    public static void watchAll(Context context, ArrayList<String> deviceIds) {
        // Ids to drop are collected first and removed afterwards, because unwatch changes watchers
        // and removing entries during the entrySet loop would throw
        // ConcurrentModificationException.
        ArrayList<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, ReferenceWrapper> entry : watchers.entrySet()) {
            String id = entry.getKey();
            if (deviceIds.indexOf(id) < 0) {
                toRemove.add(id);
            }
        }
        for (String id : toRemove) {
            unwatch(id);
        }
        for (String id : deviceIds) {
            // Ids already watched are skipped, and a duplicate in deviceIds is watched once
            // because watch checks the map as well.
            if (!watchers.containsKey(id)) {
                watch(context, id);
            }
        }
    }

    public static void removeListener(SyncCallback callback) {
        // Removing a callback that was never added does nothing.
        try {
            synchronized (listeners) {
                listeners.remove(callback);
            }
        } catch (Exception ignored) {
        }
    }

    public static void unwatch(String deviceId) {
        try {
            // Unknown ids are ignored. The listener is detached before the entry is dropped, and
            // an entry holding a null reference is still removed.
            if (watchers.containsKey(deviceId)) {
                ReferenceWrapper ref = watchers.get(deviceId);
                if (ref != null) {
                    ref.removeValueListener(watchCallback);
                }
                watchers.remove(deviceId);
            }
        } catch (Exception ignored) {
        }
    }
}
