/*
 * Keeps a parent-side copy of one child package's settings in step with a remote database, and
 * writes changes back to it. register attaches primaryCallback to the package's family node and
 * secondaryCallback to its states node. Each snapshot is copied into InterfacePrefs and
 * BlockedUrlStore groups 0–5, and then the matching listener list gets onLoaded. The write methods
 * build maps keyed by full paths, or single-child writes, and most send onUpdated first. They
 * finish through notifyRequestFailed (onStart on primary listeners), a SyncResultListener, a
 * Callback or a NotificationSource (reset on success, isReady on failure). The flag checks test
 * bits of the dv value stored under DeviceRepository.SELECTED, so register must have set
 * appContext before they run.
 */
package com.pelrelio.sync;

import android.content.Context;
import android.util.Log;

import com.pelrelio.parent.apps.AppAction;
import com.pelrelio.parent.internetperms.CategoriesItem;
import com.pelrelio.parent.internetperms.FamilyObject;
import com.pelrelio.parent.internetperms.MarkersItem;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.parent.settings.DataFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import database.wrapper.EmptyCallbacks;
import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.TaskCallback;
import database.wrapper.ValueListener;
import app.dialogs.BlockedUrlStore;
import app.attrs.InterfacePrefs;

/**
 * Everything is static, so one pair of attached references and one pair of listener lists serve
 * the whole process. Registering a different package detaches the previous package's callbacks.
 */
public class FamilySync {
    private static Context appContext;
    /**
     * Bit masks tested against dv, the long that secondaryCallback stores for each package and
     * getSelectedFlags reads back. Each hasFlag method checks that all bits of its mask are set.
     * flagBit4G is 2^32, above the int range, so the masks and dv are longs.
     */
    public static long flagOne = 1;
    public static long flagTwo = 2;
    public static long flagFour = 4;
    public static long flagEight = 8;
    public static long noFlags = 0;
    public static long flagPremium128 = 128;
    public static long flagBit256 = 256;
    public static long flagBit512 = 512;
    public static long flagBit1024 = 1024;
    public static long flagBit4G = 0x100000000L;
    /**
     * Listeners told about family-node changes (primary) and states-node changes (secondary). Each
     * Vector is also the lock held while it is changed or walked.
     */
    private static final Vector<SyncListener> primaryListeners = new Vector<>();
    private static final Vector<SyncListener> secondaryListeners = new Vector<>();
    /**
     * The references the two callbacks are attached to. null means detached, and register attaches
     * a new reference only when its slot is null.
     */
    private static ReferenceWrapper primarySlot = null;
    private static ReferenceWrapper secondarySlot = null;
    /**
     * Package the slots were attached for. register compares it with ppn to decide whether to
     * detach, and unregister resets it to "" once the listeners are gone.
     */
    private static String lastPackage = "";
    /**
     * Scratch values written by secondaryCallback from each states snapshot, whatever its package,
     * and copied straight into prefs keyed by that package.
     */
    private static long deviceVersion = 0;
    private static long anState = 0;

    /**
     * Mapa estático que registra el estado de habilitación filtro de cada dispositivo,
     * accesible a través de la key del paquete asociado.
     */
    private static final HashMap<String, Boolean> enabledByPackage = new HashMap<>();

    /**
     * Handles the states node of a package. Each snapshot overwrites the package's dv, anstate,
     * androidversion, slot and ks prefs and its entry in enabledByPackage, and then secondary
     * listeners get onLoaded.
     */
    private static final ValueListener secondaryCallback = new ValueListener() {
        @Override
        public void onValueChanged(SnapshotWrapper dataSnapshot) {
            try {
                // getAppContext returns the context that register stored before it attached this
                // callback.
                InterfacePrefs pref = InterfacePrefs.getInstance(getAppContext().getApplicationContext());
                // The snapshot key is the package key that every pref below is stored under.
                String ppn = dataSnapshot.getKey();

                // A null value means the states node is absent. The else branch then writes
                // defaults for every field, so values from an earlier state are overwritten.
                if (dataSnapshot.getValue() != null) {
                    boolean o = SyncHelper.getBoolean(dataSnapshot, "on", false);
                    int slot = SyncHelper.getInt(dataSnapshot, "slot", 0);
                    String version = SyncHelper.getNestedString(dataSnapshot, "androidversion", "");
                    // dv passes through the static deviceVersion before it is stored.
                    // getSelectedFlags later reads it back from prefs, not from the static.
                    FamilySync.setDeviceVersion(SyncHelper.getLong(dataSnapshot, "dv", noFlags));
                    FamilySync.setAnState(SyncHelper.getInt(dataSnapshot, "anstate", 0));
                    pref.setFamilyAndSettingsTic(ppn, SyncHelper.getNestedString(dataSnapshot, "ks", ""));
                    pref.setStatesDv(ppn, FamilySync.getDeviceVersion());
                    pref.setAndVers(ppn, version);
                    pref.setFamilyCurrentSlot(ppn, slot);
                    pref.setAndSett(ppn, FamilySync.getAnState());
                    // Feeds isEnabled, and through it isAllowed.
                    getEnabledMap().put(ppn, o);
                } else {
                    FamilySync.setDeviceVersion(noFlags);
                    FamilySync.setAnState(0);
                    pref.setStatesDv(ppn, FamilySync.getDeviceVersion());
                    pref.setAndVers(ppn, "");
                    pref.setFamilyCurrentSlot(ppn, 0);
                    pref.setAndSett(ppn, FamilySync.getAnState());
                    pref.setFamilyAndSettingsTic(ppn, "");
                    // An absent states node counts as filter off for isAllowed.
                    getEnabledMap().put(ppn, false);
                }
                // Listeners are told both here and after any exception below, so a screen waiting
                // for onLoaded still hears back when parsing fails partway.
                FamilySync.notifySecondary();
            } catch (Exception ex) {
                FamilySync.notifySecondary();
            }
        }

        @Override
        public void onError(EventResult databaseError) {
            try{
                // A read error reaches secondary listeners as onCanceled. Primary listeners are
                // not told.
                FamilySync.notifySecondaryCanceled();
            }catch (Exception ignore){

            }
        }
    };

    /**
     * Handles the family node of a package. It mirrors the lists into BlockedUrlStore groups 0–5
     * and the settings into InterfacePrefs, and every path ends by calling refreshPrimary, so
     * primary listeners get onLoaded.
     */
    private static final ValueListener primaryCallback = new ValueListener() {

        @Override
        public void onValueChanged(final SnapshotWrapper dataSnapshot) {
            try {
                final InterfacePrefs pref = InterfacePrefs.getInstance(FamilySync.getAppContext().getApplicationContext());
                final String ppn = dataSnapshot.getKey();
                // As the parsing below fills them, groups 0–3 hold the four category lists, group
                // 4 holds the bl list and group 5 holds the marked entries.
                final BlockedUrlStore manager0 = new BlockedUrlStore(FamilySync.getAppContext(), ppn, 0);
                final BlockedUrlStore manager1 = new BlockedUrlStore(FamilySync.getAppContext(), ppn, 1);
                final BlockedUrlStore manager2 = new BlockedUrlStore(FamilySync.getAppContext(), ppn, 2);
                final BlockedUrlStore manager3 = new BlockedUrlStore(FamilySync.getAppContext(), ppn, 3);
                final BlockedUrlStore manager4 = new BlockedUrlStore(FamilySync.getAppContext(), ppn, 4);
                final BlockedUrlStore manager5 = new BlockedUrlStore(FamilySync.getAppContext(), ppn, 5);
                // All six stores are cleared before parsing, so an entry deleted remotely also
                // disappears locally. A list with no children leaves its store empty.
                manager0.clear();
                manager1.clear();
                manager2.clear();
                manager3.clear();
                manager4.clear();
                manager5.clear();
                if (dataSnapshot.getValue() != null) {
                    // A missing field falls back to 0 or "" through the SyncHelper default given
                    // in each call.
                    int access = SyncHelper.getInt(dataSnapshot, "access", 0);
                    String basefilter = SyncHelper.getNestedString(dataSnapshot, "basefilter", "");
                    int filterkind = SyncHelper.getInt(dataSnapshot, "filterkind", 0);
                    int fk = SyncHelper.getInt(dataSnapshot, "fk", 0);
                    int geo = SyncHelper.getInt(dataSnapshot, "geo", 0);
                    int history = SyncHelper.getInt(dataSnapshot, "history", 0);
                    int linkenabled = SyncHelper.getInt(dataSnapshot, "linkenabled", 0);
                    int om = SyncHelper.getInt(dataSnapshot, "om", 0);
                    String kps = SyncHelper.getNestedString(dataSnapshot, "kps", "");
                    String pin = SyncHelper.getNestedString(dataSnapshot, "pin", "");
                    String schoolfilter = SyncHelper.getNestedString(dataSnapshot, "schoolfilter", "");
                    String nickname = SyncHelper.getNestedString(dataSnapshot, "nickname", "");
                    String kpp = SyncHelper.getNestedString(dataSnapshot, "kpp", "");
                    String listenend = SyncHelper.getNestedString(dataSnapshot.child("listen"), "end", "");
                    String listenstart = SyncHelper.getNestedString(dataSnapshot.child("listen"), "start", "");
                    // listen holds the start, end and value that updateListenWindow writes
                    // together.
                    int listenvalue = SyncHelper.getInt(dataSnapshot.child("listen"), "value", 0);
                    // ulon is the epoch-millisecond time written by updateUnlockTime, or 0. It is
                    // stored through setFamilyExtended, and isInUtcDayWindow reads it back from
                    // there.
                    long ulon = SyncHelper.getLong(dataSnapshot, "ulon", 0);

                    if (dataSnapshot.child("bl").hasChildren()) {
                        for (SnapshotWrapper snapshot : dataSnapshot.child("bl").getChildren()) {
                            String key = SyncHelper.getString(snapshot, "");
                            // "none" is skipped because syncBlockList writes it at bl/0 as a
                            // placeholder when the list becomes empty. In that case the store
                            // stays empty.
                            if (!key.equals("") && !key.equalsIgnoreCase("none")) {
                                manager4.add(key);
                            }
                        }
                        manager4.save();
                    }

                    if (dataSnapshot.child("marked").hasChildren()) {
                        for (SnapshotWrapper snapshot : dataSnapshot.child("marked").getChildren()) {
                            // A marked entry without a url is skipped, and a missing description
                            // becomes "".
                            String key = SyncHelper.getNestedString(snapshot, "url", "");
                            String markerDescript = SyncHelper.getNestedString(snapshot, "description", "");
                            if (!key.equals("")) {
                                manager5.addMarker(new MarkersItem(key, markerDescript, 0x5, 0x2));
                            }
                        }
                        manager5.save();
                    }

                    // Each category list fills its own store only when its node has children.
                    // Otherwise the store stays as cleared above.
                    if (dataSnapshot.child("categories").child("0").child("shared").hasChildren()) {
                        for (SnapshotWrapper snapshot : dataSnapshot.child("categories").child("0").child(manager0.getCategory()).getChildren()) {
                            String key = SyncHelper.getString(snapshot, "");
                            if (!key.equals("")) {
                                manager0.add(key);
                            }
                        }
                        manager0.save();
                    }

                    if (dataSnapshot.child("categories").child("0").child("locked").hasChildren()) {
                        for (SnapshotWrapper snapshot : dataSnapshot.child("categories").child("0").child(manager1.getCategory()).getChildren()) {
                            String key = SyncHelper.getString(snapshot, "");
                            if (!key.equals("")) {
                                manager1.add(key);
                            }
                        }
                        manager1.save();
                    }

                    if (dataSnapshot.child("categories").child("0").child("words").hasChildren()) {
                        for (SnapshotWrapper snapshot : dataSnapshot.child("categories").child("0").child(manager2.getCategory()).getChildren()) {
                            String key = SyncHelper.getString(snapshot, "");
                            if (!key.equals("")) {
                                manager2.add(key);
                            }
                        }
                        manager2.save();
                    }

                    if (dataSnapshot.child("categories").child("0").child("wordsplus").hasChildren()) {
                        for (SnapshotWrapper snapshot : dataSnapshot.child("categories").child("0").child(manager3.getCategory()).getChildren()) {
                            String key = SyncHelper.getString(snapshot, "");
                            if (!key.equals("")) {
                                manager3.add(key);
                            }
                        }
                        manager3.save();
                    }

                    // Runs only while no saved-family key exists for the package. The
                    // school-filter flag is forced on when the device filter perms are nonzero;
                    // otherwise it is on only when schoolfilter is non-empty.
                    if (!pref.isKeySaveFamilyExists(ppn)){
                        if (pref.getDevicesFilterPerms(ppn) != 0){
                            pref.setSchoolFilterForYourFilter(ppn,true);
                        }else{
                            pref.setSchoolFilterForYourFilter(ppn,!schoolfilter.equalsIgnoreCase(""));
                        }
                    }

                    // Planner entries are flattened to key@@@@value strings: a child a holding b
                    // becomes "a@@@@b". Empty values, and values that fail to read, are skipped.
                    final ArrayList<String> scPlannerArray = new ArrayList<>();
                    if (dataSnapshot.getValue() != null) {
                        for (final SnapshotWrapper timeValue : dataSnapshot.child("sc").getChildren()) {
                            String key = timeValue.getKey();
                            try {
                                String value = SyncHelper.getString(timeValue, "");
                                if (!value.equals("")) {
                                    scPlannerArray.add(key + "@@@@" + value);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }

                    try {
                        // savePlannerIfChanged gets the full list each time, and an empty list
                        // when sc has no children.
                        pref.savePlannerIfChanged(ppn, scPlannerArray);
                        long gs = SyncHelper.getLong(dataSnapshot.child("sa"), "gs", 0);
                        String g1 = SyncHelper.getNestedString(dataSnapshot.child("sa"), "g1", "");
                        String g2 = SyncHelper.getNestedString(dataSnapshot.child("sa"), "g2", "");
                        pref.setHijoNapodo(ppn, nickname);
                        // gs arrives as a long and is narrowed to int.
                        pref.setPlannerForGenioraState(ppn, (int) gs);
                        pref.setPlannerForGenioraStart(ppn, g1);
                        pref.setPlannerForGenioraEnd(ppn, g2);
                        pref.setPleaseListenEnd(ppn, listenend);
                        pref.setPleaseListenStart(ppn, listenstart);
                        pref.setPleaseListenValue(ppn, listenvalue);
                        pref.setFamilyAccess(ppn, access);
                        pref.setFamilyBaseFilter(ppn, basefilter);
                        pref.setFilterKinds(ppn, filterkind, fk);
                        pref.setBaseOnlyMarked(ppn, om);
                        pref.setFamilyGeo(ppn, geo);
                        pref.setFamilyHistory(ppn, history);
                        pref.setFamilyLinkEnabled(ppn, linkenabled);
                        pref.setFamilyPin(ppn, pin);
                        pref.setFamilySchoolFilter(ppn, schoolfilter);
                        pref.setFamilyExtended(ppn, ulon);
                        pref.setFamilyPackages(ppn, kpp);
                        pref.setFamilyAndSettingsParent(ppn, kps);
                    } catch (Exception ignore) {
                        FamilySync.refreshPrimary();
                        return;
                    }
                } else {
                    // The family node is absent, so every setting pref is reset. The listen value
                    // uses -1, while the other numeric fields use 0.
                    pref.setHijoNapodo(ppn, "");
                    pref.setPlannerForGenioraState(ppn, 0);
                    pref.setPlannerForGenioraStart(ppn, "");
                    pref.setPlannerForGenioraEnd(ppn, "");
                    pref.setPleaseListenEnd(ppn, "");
                    pref.setPleaseListenStart(ppn, "");
                    pref.setPleaseListenValue(ppn, -1);
                    pref.setFamilyAccess(ppn, 0);
                    pref.setFamilyBaseFilter(ppn, "");
                    pref.setFilterKinds(ppn, 0, 0);
                    pref.setBaseOnlyMarked(ppn, 0);
                    pref.setFamilyGeo(ppn, 0);
                    pref.setFamilyHistory(ppn, 0);
                    pref.setFamilyLinkEnabled(ppn, 0);
                    pref.setFamilyPin(ppn, "");
                    pref.setFamilySchoolFilter(ppn, "");
                    pref.setFamilyExtended(ppn, 0L);
                    pref.setFamilyPackages(ppn, "");
                    pref.setFamilyAndSettingsParent(ppn, "");
                }
                // Saves all six stores, so a store that was cleared above and got no entries from
                // this snapshot is saved as well.
                try {
                    manager4.save();
                    manager5.save();
                    manager0.save();
                    manager1.save();
                    manager2.save();
                    manager3.save();
                    FamilySync.refreshPrimary();
                } catch (Exception ignore) {
                    FamilySync.refreshPrimary();
                }
            } catch (Exception e) {
                FamilySync.refreshPrimary();
            }
        }

        @Override
        public void onError(EventResult databaseError) {
            try {
                // A read error on the family node reaches primary listeners as onCanceled.
                FamilySync.notifyPrimaryCanceled();
            } catch (Exception ignore) {
            }
        }

    };

    /**
     * Calls onUpdated on each primary listener; most write methods call it before they send.
     * Holding the Vector's lock stops register, unregister and removeListeners, which lock the
     * same Vector, from changing the list during the walk. An exception from one listener ends the
     * walk and is swallowed, so the listeners after it are skipped.
     */
    private static void notifyPrimaryStarted() {
        try {
            synchronized (primaryListeners) {
                Enumeration<SyncListener> enumeration = primaryListeners.elements();
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement().onUpdated();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The completion signal of the write requests, used on success and on failure alike. Through
     * notifyPrimaryFailed it calls onStart on each primary listener.
     */
    static void notifyRequestFailed() {
        notifyPrimaryFailed();
    }

    /**
     * Calls onStart on each primary listener. Writers also call it directly when a request cannot
     * be set up or there is nothing to send.
     */
    private static void notifyPrimaryFailed() {
        try {
            synchronized (primaryListeners) {
                Enumeration<SyncListener> enumeration = primaryListeners.elements();
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement().onStart();
                }
            }
        } catch (Exception ignore) {
        }

    }

    static void notifySecondaryCanceled() {
        cancelSecondaryListeners();
    }

    static void notifyPrimaryCanceled() {
        cancelPrimaryListeners();
    }

    /**
     * Calls onCanceled on each primary listener, with the same locking and exception handling as
     * notifyPrimaryStarted.
     */
    private static void cancelPrimaryListeners() {
        try {
            synchronized (primaryListeners) {
                Enumeration<SyncListener> enumeration = primaryListeners.elements();
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement().onCanceled();
                }
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * Same as cancelPrimaryListeners, but for the secondary list.
     */
    private static void cancelSecondaryListeners() {
        try {
            synchronized (secondaryListeners) {
                Enumeration<SyncListener> enumeration = secondaryListeners.elements();
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement().onCanceled();
                }
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * Calls onLoaded on each secondary listener; secondaryCallback ends with it.
     */
    private static void notifySecondaryChanged() {
        try {
            synchronized (secondaryListeners) {
                Enumeration<SyncListener> enumeration = secondaryListeners.elements();
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement().onLoaded();
                }
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * Calls onLoaded on each primary listener. primaryCallback ends with it, and register uses it
     * when the reference is already attached.
     */
    private static void notifyPrimaryChanged() {
        try {
            synchronized (primaryListeners) {
                Enumeration<SyncListener> enumeration = primaryListeners.elements();
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement().onLoaded();
                }
            }
        } catch (Exception ignore) {
        }
    }

    static void notifySecondary() {
        notifySecondaryChanged();
    }

    static void refreshPrimary() {
        notifyPrimaryChanged();
    }

    /**
     * Public entry that lets callers outside the package re-deliver onLoaded to the secondary
     * listeners without waiting for a new snapshot.
     */
    public static void refreshSecondary() {
        notifySecondaryChanged();
    }

    /**
     * Devuelve el estado del filtro del paquete cuando su filtro extra es 0 o 3;
     * en cualquier otro caso devuelve false.
     */
    public static boolean isAllowed(Context context, String pkg) {
        // The extra filter kind is read from prefs for the package. When it is 0 or 3, the answer
        // comes from enabledByPackage, so a package whose states snapshot has not arrived yet
        // gives false. Any exception also gives false.
        boolean filterState;
        try {
            int extraFilter = InterfacePrefs.getInstance(context).getFilterKindExtra(pkg);
            switch (extraFilter) {
                case 0:
                case 3:
                    filterState = isEnabled(pkg);
                    return filterState;
            }
        } catch (Exception e) {
            return false;
        }
        return false;

    }

    /**
     * Retorna true si el filtro está encedido para el paquete indicado.
     */
    private static boolean isEnabled(String pkg) {
        HashMap<String, Boolean> map = enabledByPackage;
        // The containsKey check keeps the unboxing below from meeting null for a package that has
        // no entry.
        if (map.containsKey(pkg)) {
            return map.get(pkg);
        }
        return false;
    }

    public static boolean isFilterOn(Context context, String selectedPackage) {
        // Only an extra filter kind of 3 gives true. The values 0, 1 and 2, any other value, and
        // any exception all give false.
        try {
            int extraFilter = InterfacePrefs.getInstance(context).getFilterKindExtra(selectedPackage);
            switch (extraFilter) {
                case 0:
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isRestricted() {
        // True when bit 1, 8 or 1024 is set in the selected dv. For example, dv = 9 sets bits 1
        // and 8, so the result is true; dv = 2 gives false.
        return ((hasFlagOne() || hasFlag1024() || hasFlagEight()));
    }


    public static boolean isLimited() {
        // Applies the same test as isRestricted: bit 1, 8 or 1024 set in the selected dv.
        return ((hasFlagOne() || hasFlag1024() || hasFlagEight()));
    }

    public static boolean needsUpgrade() {
        // True when dv is 0, has bit 128, 256 or 512, or combines flagBit4G with bit 1, 2, 4, 8 or
        // 1024. For example, dv = 0x100000001 has bits 1 and 2^32, so the result is true; dv = 2
        // alone matches no term and gives false. Each term reads dv from prefs again.
        return ((getSelectedFlags() == 0L) || hasFlag128OrNone() || hasFlag256OrNone() || hasFlag512()
                || (hasFlagOne() && hasFlagBit4G())
                || (hasFlag1024() && hasFlagBit4G())
                || (hasFlagFour() && hasFlagBit4G())
                || (hasFlagEight() && hasFlagBit4G())
                || (hasFlagTwo() && hasFlagBit4G()));
    }

    /**
     * The device's history can be reset where its plan shows the history reports (as
     * needsUpgrade gates them).
     */
    public static boolean isHistorySupported() {
        return needsUpgrade();
    }

    public static boolean hasFlag128OrNone() {
        // Also true when dv is 0, so a package whose states node was absent (secondaryCallback
        // then stores 0) counts as having this bit.
        return ((flagPremium128 == (getSelectedFlags() & flagPremium128)) || (noFlags == getSelectedFlags()));
    }

    public static boolean hasFlagBit4G() {
        // flagBit4G is 2^32, so this test needs the full long value of dv.
        return ((flagBit4G == (getSelectedFlags() & flagBit4G)));
    }

    public static boolean hasFlagOne() {
        return ((flagOne == (getSelectedFlags() & flagOne)));
    }

    public static boolean hasFlagFour() {
        return ((flagFour == (getSelectedFlags() & flagFour)));
    }

    public static boolean hasFlagEight() {
        return ((flagEight == (getSelectedFlags() & flagEight)));
    }

    public static boolean hasFlagTwo() {
        return ((flagTwo == (getSelectedFlags() & flagTwo)));
    }

    public static boolean hasFlag256OrNone() {
        // Like hasFlag128OrNone, a dv of 0 also gives true here.
        return ((flagBit256 == (getSelectedFlags() & flagBit256)) || (noFlags == getSelectedFlags()));
    }

    public static boolean isNewerThan146() {
        // True when bit 128, 256 or 512 is set, when dv is 0, or when the stored androidversion
        // compares at or above 1.46.0. For example, "1.46" is padded to 1.46.0, compares equal,
        // and gives true.
        return (hasFlag128OrNone() || hasFlag256OrNone() || hasFlag512() || (FamilySync.compareVersions(getSelectedPackage(),"1.46.0") >= 0));
    }

    static long getDeviceVersion() {
        // These accessors hold whatever the last processed states snapshot carried, for whichever
        // package it belonged to.
        return deviceVersion;
    }

    static void setDeviceVersion(final long v) {
        deviceVersion = v;
    }

    static long getAnState() {
        return anState;
    }

    static void setAnState(final long v) {
        anState = v;
    }

    public static boolean hasFlag1024() {
        return ((flagBit1024 == (getSelectedFlags() & flagBit1024)));
    }

    public static boolean isInUtcDayWindow(Context context, String selectedPackage) {

        // Builds both bounds from the stored ulon timestamp on a UTC calendar and adds 9 hours
        // (32,400,000 ms) to the end bound. The result is true only when the timestamp lies
        // strictly between the bounds. A stored 0 gives false without building a calendar, and any
        // exception also gives false.
        boolean forTs = false;
        try {
            InterfacePrefs pref = InterfacePrefs.getInstance(context);
            // This is the ulon value that primaryCallback stores and updateUnlockTime writes.
            long tsPrefBySets = pref.getFamilyExtended(selectedPackage);
            if (tsPrefBySets != 0) {
                Date date = new Date(tsPrefBySets);
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(date);
                calendar.set(Calendar.HOUR, 00);
                calendar.set(Calendar.MINUTE, 00);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date desdezh = calendar.getTime();
                long desde = desdezh.getTime();
                calendar.set(Calendar.HOUR, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                Date hastazh = calendar.getTime();
                long hasta = hastazh.getTime();


                // El final del día se amplía en 9 horas
                final long numero = 9L * 60L * 60L * 1000L;
                hasta += numero;


                // Both comparisons are strict, so a timestamp equal to either bound is outside the
                // window.
                if (desde < tsPrefBySets && tsPrefBySets < hasta) {
                    forTs = true;
                }
            }
        } catch (Exception ignore) {
        }
        return forTs;
    }

    /**
     * Reads the preference that the secondary listener fills from "androidversion", keyed by
     * DeviceRepository.SELECTED. appContext must already be set by register(), or this throws a
     * NullPointerException.
     */
    public static String getSelectedPackage() {
        InterfacePrefs pref = InterfacePrefs.getInstance(appContext.getApplicationContext());

        // Read under DeviceRepository.SELECTED, while secondaryCallback writes this pref under the
        // snapshot's key. A snapshot's value shows up here when those two keys are equal.
        // getSelectedFlags works the same way.
        return pref.getAndVers(DeviceRepository.SELECTED);
    }

    /**
     * Reads the dv value that the secondary listener stores, keyed by DeviceRepository.SELECTED. Like
     * getSelectedPackage, this needs register() to have run first.
     */
    public static long getSelectedFlags() {
        InterfacePrefs pref = InterfacePrefs.getInstance(appContext.getApplicationContext());

        return pref.getStatesDv(DeviceRepository.SELECTED);
    }

    public static String apKey(int wd, int h) {
        // Builds planner keys: apKey(3, 7) gives "ap_3_07" and apKey(0, 23) gives "ap_0_23". The
        // hour is zero-padded to two digits; the weekday is not. liKey, mnKey and peKey follow the
        // same pattern.
        return "ap_" + String.format("%d", wd) + "_" + String.format("%02d", h);
    }

    public static String liKey(int wd, int h) {
        return "li_" + String.format("%d", wd) + "_" + String.format("%02d", h);
    }

    public static String mnKey(int wd, int h) {
        return "mn_" + String.format("%d", wd) + "_" + String.format("%02d", h);
    }

    public static String peKey(int wd, int h) {
        return "pe_" + String.format("%d", wd) + "_" + String.format("%02d", h);
    }


    public static boolean hasFlag512() {
        return ((flagBit512 == (getSelectedFlags() & flagBit512)));
    }

    public static void updateAge(final String ppn, final int age) {
        // Writes age under the package's family node. Listeners get onUpdated before the write,
        // and onStart once it succeeds or fails. A cancel reaches only the no-op, and an exception
        // during setup goes straight to onStart through notifyPrimaryFailed.
        try {
            notifyPrimaryStarted();
            DatabasePaths.getFamilyRef(ppn).child("age").setValue(age, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    notifyRequestFailed();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static void updateGeo(final String ppn, final int geo) {
        // Same flow as updateAge, but for geo; notification code 3 is queued on success before
        // listeners are told.
        try {
            notifyPrimaryStarted();
            DatabasePaths.getFamilyRef(ppn).child("geo").setValue(geo, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 3, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static void updateHistory(final String ppn, final int history) {
        // Same flow as updateGeo, but for history, with notification code 4.
        try {
            notifyPrimaryStarted();
            DatabasePaths.getFamilyRef(ppn).child("history").setValue(history, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 4, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static void updateListenWindow(final String ppn, final String start, final String end, final int value) {
        // Writes start, end and value in one updateChildren call at the region root, so the three
        // listen fields change together. The keys are full paths built from getFamilyPath.
        try {
            notifyPrimaryStarted();
            Map<String, Object> updates = new HashMap<>();
            updates.put(DatabasePaths.getFamilyPath(ppn) + "listen/start", start);
            updates.put(DatabasePaths.getFamilyPath(ppn) + "listen/end", end);
            updates.put(DatabasePaths.getFamilyPath(ppn) + "listen/value", value);
            DatabasePaths.getRegionRef().getReference().updateChildren(updates, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    // A value above 0 queues code 1; anything else, 0 or negative, queues code 2.
                    // For example, value 0 queues code 2.
                    if (value > 0) {
                        SyncManager.queueNotification(ppn, 1, AuthSyncManager.getUserEmail(), "");
                    } else {
                        SyncManager.queueNotification(ppn, 2, AuthSyncManager.getUserEmail(), "");
                    }
                    notifyRequestFailed();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static int compareVersions(String version1, String version2) {
        // Compares dotted numeric versions part by part after padding the shorter one with "0"
        // parts. "1.46" vs "1.46.0" gives 0, "1.5" vs "1.46.0" gives -1 because 5 < 46, and "2" vs
        // "1.99" gives 1. An empty string sorts below any non-empty one. A null argument throws
        // inside the try, as does reaching a non-numeric part such as the "4a" of "1.4a" vs "1.3",
        // and the result is then -1.
        int comparisonResult = -1;
        try {
            if (version1.equals("") && version2.equals("")) {
                return 0;
            } else if (version1.equals("") && !version2.equals("")) {
                return -1;
            } else if (!version1.equals("") && version2.equals("")) {
                return 1;
            }
            String[] version1Splits = version1.split("\\.");
            String[] version2Splits = version2.split("\\.");

            // Find the maximum length among the two versions
            int maxLengthOfVersionSplits = (version1Splits.length > version2Splits.length) ? version1Splits.length : version2Splits.length;

            // Fill missing parts with zeros to make both versions of equal length
            String[] version1Strs = new String[maxLengthOfVersionSplits];
            String[] version2Strs = new String[maxLengthOfVersionSplits];
            for (int i = 0; i < maxLengthOfVersionSplits; i++) {
                version1Strs[i] = (i < version1Splits.length) ? version1Splits[i] : "0";
                version2Strs[i] = (i < version2Splits.length) ? version2Splits[i] : "0";
            }

            // Compare version strings
            for (int i = 0; i < maxLengthOfVersionSplits; i++) {
                int v1 = Integer.valueOf(version1Strs[i]);
                int v2 = Integer.valueOf(version2Strs[i]);
                if (v1 < v2) {
                    return comparisonResult;
                } else if (v1 > v2) {
                    return 1;
                }
            }
            return 0;
        } catch (Exception e) {
        }

        return comparisonResult;
    }


    public static void register(final Context context, final String ppn, final SyncListener primaryListener, final SyncListener secondaryListener) {

        // Attaches the callbacks for ppn and adds the two listeners. A second call with the same
        // ppn keeps the attached references and only re-delivers onLoaded, so a newly added
        // listener hears back without waiting for a snapshot; a different ppn detaches first. Any
        // exception is swallowed, and lastPackage changes only when every step succeeded.
        try {
            SyncHelper.rememberContext(context);
            final boolean b = lastPackage.equals(ppn);
            // Stored before anything is attached, because both callbacks and the flag checks reach
            // the context through appContext.
            appContext = context.getApplicationContext();
            synchronized (primaryListeners) {
                // b is true when ppn equals the package of the last successful register. Only a
                // different package detaches the old callback.
                if ((primarySlot != null) && !b) {
                    primarySlot.removeValueListener(primaryCallback);
                    primarySlot = null;
                }
                // A listener already in the list is not added twice, so register may be called
                // again with the same listener.
                if (!primaryListeners.contains(primaryListener)) {
                    primaryListeners.addElement(primaryListener);
                }
                if (primarySlot == null) {
                    primarySlot = DatabasePaths.getFamilyRef(ppn);
                    // The family node is kept synced; the states node below is not.
                    primarySlot.addValueListenerSynced(primaryCallback);
                    primarySlot.setKeepSynced(true);
                } else {
                    FamilySync.refreshPrimary();
                }
            }
            synchronized (secondaryListeners) {
                if ((secondarySlot != null) && !b) {
                    secondarySlot.removeValueListener(secondaryCallback);
                    secondarySlot = null;
                }

                if (!secondaryListeners.contains(secondaryListener)) {
                    secondaryListeners.addElement(secondaryListener);
                }

                if (secondarySlot == null) {
                    secondarySlot = DatabasePaths.getStatesRef(ppn);
                    secondarySlot.addValueListenerSynced(secondaryCallback);
                    secondarySlot.setKeepSynced(false);
                } else {
                    FamilySync.refreshSecondary();
                }

            }
            lastPackage = ppn;
        } catch (Exception ignore) {

        }
    }

    public static void unregister(SyncListener primaryListener, SyncListener secondaryListener) {
        // Removes the two listeners. When a list becomes empty, its callback is detached and its
        // slot cleared, so the next register attaches afresh. lastPackage is reset when the
        // primary list empties while its reference is attached, and again once both lists are
        // empty.
        try {
            synchronized (secondaryListeners) {
                secondaryListeners.remove(secondaryListener);
                if (secondaryListeners.size() == 0) {
                    if (secondarySlot != null) {
                        secondarySlot.removeValueListener(secondaryCallback);
                        secondarySlot = null;
                    }
                }
            }
        } catch (Exception ignore) {
        }

        try {
            synchronized (primaryListeners) {
                primaryListeners.remove(primaryListener);
                if (primaryListeners.size() == 0) {
                    if (primarySlot != null) {
                        primarySlot.removeValueListener(primaryCallback);
                        primarySlot = null;
                        lastPackage = "";
                    }
                }
            }
        } catch (Exception ignore) {
        }

        try {
            // Read outside the locks; it decides only whether lastPackage is reset.
            if (primaryListeners.size() == 0 && secondaryListeners.size() == 0) {
                lastPackage = "";
            }
        } catch (Exception ignore) {
        }
    }

    public static void updateUnlockTime(final String ppn, boolean state, final SyncResultListener syncResultListener) {
        // state true writes the current epoch milliseconds to ulon, and false writes 0.
        // isInUtcDayWindow later tests that value. syncResultListener must not be null: every
        // outcome calls it without a check, including the setup-exception path.
        try {
            notifyPrimaryStarted();
            DatabasePaths.getFamilyRef(ppn).child("ulon").setValue(state ? (new Date().getTime()) : 0L, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 10, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                    syncResultListener.onSuccess();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                    syncResultListener.onError();
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
            syncResultListener.onError();
        }
    }

    public static void updateFamilyValues(final String ppn, Map<String, Object> tasks, final SyncResultListener syncResultListener) {
        // Sends a caller-built map of full paths, as getFamilyPath produces them, in one
        // updateChildren call at the region root, and queues notification code 8 on success.
        // syncResultListener may be null.
        try {
            notifyPrimaryStarted();
            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 8, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                    if (syncResultListener != null) {
                        syncResultListener.onSuccess();
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                    if (syncResultListener != null) {
                        syncResultListener.onError();
                    }
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
            if (syncResultListener != null) {
                syncResultListener.onError();
            }
        }
    }

    public static void syncCategories(final String ppn, final BlockedUrlStore firstSyncManager,
                                      final BlockedUrlStore filterSyncManager,
                                      ArrayList<String> incLis,
                                      final SyncResultListener syncResultListener) {
        // Adds each string of incLis that neither store holds to firstSyncManager. If anything was
        // added, it rewrites the whole list under categories/0/<first's category>: first's items
        // from index 0, then filterSyncManager's items continuing the count. Example: first holds
        // a and b, filter holds c, and incLis has b and d. d is added, first's three items go to
        // indices 0–2, and c goes to 3.
        try {
            // Primary listeners are involved only when no result listener is given. With one, only
            // that listener hears the outcome, except that a setup exception still goes to
            // notifyPrimaryFailed.
            if (syncResultListener == null) {
                notifyPrimaryStarted();
            }
            final Map<String, Object> tasks = new HashMap<>();
            int location = 0;
            boolean changes = false;
            // Strings already held by either store are skipped, so incLis may repeat existing
            // entries.
            for (String ffString : incLis) {
                if (!containsInEither(ffString, firstSyncManager, filterSyncManager)) {
                    firstSyncManager.add(ffString);
                    changes = true;
                }
            }
            if (changes) {
                for (String fString : firstSyncManager.getItems()) {
                    tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + firstSyncManager.getCategory() + "/" + location, fString);
                    location++;
                }
                // filterSyncManager may be null, which containsInEither also allows.
                if (filterSyncManager != null) {
                    for (String fString : filterSyncManager.getItems()) {
                        tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + firstSyncManager.getCategory() + "/" + location, fString);
                        location++;
                    }
                }
            }
            if (tasks.size() > 0) {
                DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                    @Override
                    public void onCanceled() {
                        EmptyCallbacks.noOp(this);
                    }

                    @Override
                    public void onSuccess() {
                        SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                        if (syncResultListener != null) {
                            syncResultListener.onSuccess();
                        } else {
                            notifyRequestFailed();
                        }
                    }


                    @Override
                    public void onFailure(Exception exception) {
                        if (syncResultListener != null) {
                            syncResultListener.onError();
                        } else {
                            notifyRequestFailed();
                        }
                    }
                });
            } else {
                // Nothing new was added, so no request is sent and the caller is told of success
                // right away.
                if (syncResultListener != null) {
                    syncResultListener.onSuccess();
                } else {
                    notifyPrimaryFailed();
                }
            }
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static void updateMarkerDescription(Context context, final String ppn, int g, MarkersItem item) {
        // Loads the markers of store group g. For each marker whose URL equals item's URL,
        // ignoring case, it writes item's description to marked/<pos>, where pos is that marker's
        // index in the local list. Each match sends its own write. With no match or an empty list,
        // no request goes out and nothing follows the onUpdated sent at the start.
        try {
            notifyPrimaryStarted();
            BlockedUrlStore hs = new BlockedUrlStore(context, ppn, g);
            ArrayList<MarkersItem> mls = hs.getMarkers();
            if (mls.size() > 0) {
                int pos = 0;
                for (MarkersItem ii : mls) {
                    if (item.getUrl().equalsIgnoreCase(ii.getUrl())) {
                        DatabasePaths.getFamilyRef(ppn).child("marked").child(String.valueOf(pos)).child("description").setValue(item.getDescrip(), new TaskCallback() {
                            @Override
                            public void onCanceled() {
                                EmptyCallbacks.noOp(this);
                            }

                            @Override
                            public void onSuccess() {
                                SyncManager.queueNotification(ppn, 3, AuthSyncManager.getUserEmail(), "");
                                notifyRequestFailed();
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                notifyRequestFailed();
                            }
                        });
                    }
                    pos++;
                }

            }
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    /**
     * Toggles a marker: if one with the same URL exists it is removed, otherwise markersItem is
     * added. The full list is then rewritten as indexed url/description pairs. The marked node is
     * removed before the update only on the removal path.
     */
    public static void syncMarker(Context context, final String ppn, final int group, final MarkersItem markersItem) {
        try {
            notifyPrimaryStarted();
            final Map<String, Object> tasks = new HashMap<>();
            int position = 0;
            // changes becomes true only on the removal path, where it selects the
            // remove-then-write sequence below.
            boolean changes = false;
            BlockedUrlStore markersBlockedUrlStore = new BlockedUrlStore(context, ppn, group);

            // getMarker is used with the same URL for the membership test and for the removal, so
            // both resolve to the same marker and the toggle stays consistent.
            if (markersBlockedUrlStore.getMarkers().contains(markersBlockedUrlStore.getMarker(markersItem.getUrl()))) {
                markersBlockedUrlStore.removeMarker(markersBlockedUrlStore.getMarker(markersItem.getUrl()));
                changes = true;
            } else {
                markersBlockedUrlStore.addMarker(markersItem);
            }

            ArrayList<MarkersItem> manledList = markersBlockedUrlStore.getMarkers();
            if (manledList.size() > 0) {
                // After a removal, the list is one shorter; its last old index went with the marked
                // node, which is removed before this update.
                for (MarkersItem ffString : manledList) {
                    tasks.put(DatabasePaths.getFamilyPath(ppn) + "marked/" + position + "/url", ffString.getUrl());
                    tasks.put(DatabasePaths.getFamilyPath(ppn) + "marked/" + position + "/description", ffString.getDescrip());
                    position++;
                }
            }
            if (changes) {
                // The write waits inside this removal's success callback. A failed removal sends
                // nothing, yet still signals completion.
                DatabasePaths.getFamilyRef(ppn).child("marked").removeValue(new TaskCallback() {
                    @Override
                    public void onCanceled() {
                        EmptyCallbacks.noOp(this);
                    }

                    public void onSuccess() {
                        // If the list is empty after the removal, the marked node stays removed
                        // and nothing is written.
                        if (tasks.size() > 0) {
                            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                                @Override
                                public void onCanceled() {
                                    EmptyCallbacks.noOp(this);
                                }

                                @Override
                                public void onSuccess() {
                                    SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                                    notifyRequestFailed();
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    notifyRequestFailed();
                                }
                            });
                        } else {
                            notifyRequestFailed();
                        }
                    }

                    public void onFailure(Exception dbError) {
                        notifyRequestFailed();
                    }
                });
            } else {
                if (tasks.size() > 0) {
                    DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                        @Override
                        public void onCanceled() {
                            EmptyCallbacks.noOp(this);
                        }

                        @Override
                        public void onSuccess() {
                            SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                            notifyRequestFailed();
                        }


                        @Override
                        public void onFailure(Exception exception) {
                            notifyRequestFailed();
                        }
                    });
                } else {
                    // The list is empty on the addition path, so no request is sent and listeners
                    // get onStart.
                    notifyPrimaryFailed();
                }

            }
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static void updateSchoolFilter(Context context, final String ppn, final String data) {
        // Writes schoolfilter directly, with notification code 5. Unlike most writers it sends no
        // onUpdated first, but its completion still calls notifyRequestFailed.
        try {
            DatabasePaths.getFamilyRef(ppn).child("schoolfilter").setValue(data, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static void putSchoolFilter(Context context, final String ppn, String filter, String schoolFilter, Map<String, Object> tasks, final NotificationSource notificationSource) {
        // Adds the schoolfilter path to the caller's tasks map, which is changed in place, and
        // sends the whole map. The NotificationSource follows the convention used across this
        // class: reset on success, and isReady on failure or on a setup exception.
        try {
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "schoolfilter", schoolFilter);
            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                    notificationSource.reset();
                }

                @Override
                public void onFailure(Exception exception) {
                    notificationSource.isReady();
                }
            });
        } catch (Exception ignore) {
            notificationSource.isReady();
        }
    }

    public static boolean containsInEither(String search, BlockedUrlStore set1, BlockedUrlStore set2) {
        // A null store counts as not containing the string, so either store may be null; for
        // example, containsInEither(s, bal, null) checks only bal.
        return (set1 != null && set1.contains(search)) || (set2 != null && set2.contains(search));
    }

    public static void updateKps(final String ppn, String kps, final Callback callback) {
        // Writes kps, which primaryCallback copies into setFamilyAndSettingsParent, and queues
        // notification code 13 on success. callback runs on success, on failure and on a setup
        // exception alike, and may be null. No onUpdated is sent first.
        try {
            Map<String, Object> tasks = new HashMap<>();
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "kps", kps);
            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 13, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                    if (callback != null) {
                        callback.execute();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    notifyRequestFailed();
                    if (callback != null) {
                        callback.execute();
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("FBSyncFamily", ex.toString());
            if (callback != null) {
                callback.execute();
            }
        }
    }

    public static void removeKeys(final String ppn, ArrayList<String> stringList, final SyncResultListener syncResultListener) {
        // Maps each given key, relative to getFamilySchoolPath(ppn), to null in one update, and
        // queues notification code 8 on success. An empty list still sends an empty update.
        // syncResultListener must not be null.
        try {
            notifyPrimaryStarted();
            Map<String, Object> tasks = new HashMap<>();
            for (String string : stringList) {
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + string, null);
            }
            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 8, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                    syncResultListener.onSuccess();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                    syncResultListener.onError();
                }
            });
        } catch (Exception ex) {
            notifyPrimaryFailed();
            syncResultListener.onError();
        }
    }

    public static void updateNickname(final String ppn, String nickname, final SyncResultListener syncResultListener) {
        // Writes nickname and queues code 11 on success. Only syncResultListener hears the
        // outcome, and it must not be null; primary listeners are not told.
        try {
            Map<String, Object> tasks = new HashMap<>();
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "nickname", nickname);
            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 11, AuthSyncManager.getUserEmail(), "");
                    syncResultListener.onSuccess();
                }

                @Override
                public void onFailure(Exception e) {
                    syncResultListener.onError();
                }
            });
        } catch (Exception ex) {
            syncResultListener.onError();
        }
    }

    /**
     * Sets the device code (family/<ppn>/pin) that the device asks for; a null code removes it.
     */
    public static void updateDeviceCode(final String ppn, String code, final SyncResultListener syncResultListener) {
        Map<String, Object> tasks = new HashMap<>();
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "pin", code);
        // Routed through updateFamilyValues, so it shares that method's listener handling and
        // notification code 8.
        updateFamilyValues(ppn, tasks, syncResultListener);
    }

    public static void clearKeyPassword(final String ppn, final Callback callback) {
        // Writes null to kpp through updateKeyPassword.
        updateKeyPassword(ppn, null, callback);
    }

    private static void updateKeyPassword(final String ppn, String keyPassword, final Callback callback) {
        // Writes kpp, which primaryCallback copies into setFamilyPackages and uploadFamily
        // compares with child.getPackages(). It queues notification 12 on success, and callback
        // runs on every outcome; callback may be null.
        try {
            Map<String, Object> tasks = new HashMap<>();
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "kpp", keyPassword);
            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 12, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                    if (callback != null) {
                        callback.execute();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    notifyRequestFailed();
                    if (callback != null) {
                        callback.execute();
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("FBSyncFamily", ex.toString());
            if (callback != null) {
                callback.execute();
            }
        }
    }

    public static void updateAppActions(final String ppn, HashMap<String, Integer> appActionsHashMap, final Callback callback) {
        try {
            // Merges the given package-to-action entries into the map that getFamilyAppActions
            // returns, and writes the joined result to kpp through updateKeyPassword. Needs
            // appContext from register. If anything here throws, the error is only logged and
            // callback is not called, unlike the error path inside updateKeyPassword.
            HashMap<String, AppAction> storedActions = InterfacePrefs.getInstance(appContext).getFamilyAppActions(ppn);
            for (Map.Entry<String, Integer> ent : appActionsHashMap.entrySet()) {
                String pack = ent.getKey();
                Integer action = ent.getValue();
                // A known package keeps its AppAction object and gets the new action; a new
                // package gets a fresh AppAction.
                if (storedActions.containsKey(pack)) {
                    storedActions.get(pack).setAction(action);
                } else {
                    storedActions.put(pack, new AppAction(pack, action.intValue()));
                }
            }
            updateKeyPassword(ppn, joinActions(storedActions), callback);
        } catch (Exception ex) {
            Log.e("FBSyncFamily", ex.toString());
        }
    }

    private static String joinActions(HashMap<String, AppAction> storedActions) {
        // Joins the formatted actions with ";" and skips any whose action is -1. If two entries
        // format to A and B, the result is "A;B"; with none left, it is "". The order is whatever
        // order the HashMap iterates in.
        String joined = "";
        for (Map.Entry<String, AppAction> entry : storedActions.entrySet()) {
            String k = entry.getKey();
            AppAction v = entry.getValue();
            if (v.getAction() != -1) {
                String action = v.format(":");
                if (!joined.isEmpty()) {
                    joined += ";" + action;
                } else {
                    joined = action;
                }
            }
        }

        return joined;
    }

    public static void updateSaSettings(final String ppn, final int gs, final String g1, String g2) {
        // Writes sa/gs, sa/g1 and sa/g2 in one update, so the three planner fields change
        // together, and queues notification code 8 on success. primaryCallback reads them back
        // into the planner prefs.
        try {
            notifyPrimaryStarted();
            Map<String, Object> updates = new HashMap<>();
            updates.put(DatabasePaths.getFamilyPath(ppn) + "sa/gs", gs);
            updates.put(DatabasePaths.getFamilyPath(ppn) + "sa/g1", g1);
            updates.put(DatabasePaths.getFamilyPath(ppn) + "sa/g2", g2);
            DatabasePaths.getRegionRef().getReference().updateChildren(updates, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    SyncManager.queueNotification(ppn, 8, AuthSyncManager.getUserEmail(), "");
                    notifyRequestFailed();
                }

                @Override
                public void onFailure(Exception exception) {
                    notifyRequestFailed();
                }
            });
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    public static void removeListeners(SyncListener primaryListener, SyncListener secondaryListener) {
        // Takes the listeners out of the lists without detaching the database callbacks, even when
        // a list becomes empty. Only unregister detaches them and resets lastPackage.
        try {
            synchronized (secondaryListeners) {
                if (secondaryListeners.contains(secondaryListener)) {
                    secondaryListeners.remove(secondaryListener);
                }
            }
        } catch (Exception Ignored) {
        }

        try {
            synchronized (primaryListeners) {
                if (primaryListeners.contains(primaryListener)) {
                    primaryListeners.remove(primaryListener);
                }
            }
        } catch (Exception Ignored) {
        }

    }

    public static void removeCategoryItems(Context context, final String ppn, final BlockedUrlStore self, final BlockedUrlStore compareWith, ArrayList<String> fStrList) {
        // Removes the strings of fStrList that self holds. For the shared category, each removed
        // string also drops the group-5 marker with the same URL. The remote rewrite then goes
        // through SharedCategorySync: it removes marked, removes categories/0/shared, and then
        // writes both lists indexed. Other categories are rewritten with one setValue of
        // self.mergeWith. If nothing was removed, no request is sent and listeners get onStart.
        try {
            notifyPrimaryStarted();
            boolean removed = false;
            final Map<String, Object> tasks = new HashMap<>();
            final String cat = self.getCategory();
            BlockedUrlStore markersBlockedUrlStore = new BlockedUrlStore(context, ppn, 5);
            ArrayList<MarkersItem> manledList = markersBlockedUrlStore.getMarkers();
            if (cat.equalsIgnoreCase("shared")) {
                for (String removeString : fStrList) {
                    if (self.contains(removeString)) {
                        // The membership test uses manledList, which was read before any removal;
                        // the marker is looked up again by URL for the removal itself.
                        if (manledList.contains(markersBlockedUrlStore.getMarker(removeString))) {
                            markersBlockedUrlStore.removeMarker(markersBlockedUrlStore.getMarker(removeString));
                        }
                        self.remove(removeString);
                        removed = true;
                    }
                }
            } else {
                for (String removeString : fStrList) {
                    if (self.contains(removeString)) {
                        self.remove(removeString);
                        removed = true;
                    }
                }
            }
            // Re-read after the removals; these final lists are what the shared chain writes.
            ArrayList<MarkersItem> manledListFinal = markersBlockedUrlStore.getMarkers();
            final ArrayList<String> fStrListFinal = self.getItems();
            if (removed) {
                if (cat.equalsIgnoreCase("shared")) {
                    // tasks is still empty at this point. SharedMarkersCallback fills it once both
                    // removals succeed.
                    DatabasePaths.getFamilyRef(ppn).child("marked").removeValue(new SharedCategorySync(ppn, manledListFinal, tasks, fStrListFinal));
                } else {
                    // mergeWith gets compareWith's items, or null when compareWith is null, and
                    // its result replaces the whole category node.
                    DatabasePaths.getFamilyRef(ppn).child("categories").child("0").child(cat).setValue(compareWith != null ? self.mergeWith(compareWith.getItems()) : self.mergeWith(null), new TaskCallback() {
                        @Override
                        public void onCanceled() {
                            EmptyCallbacks.noOp(this);
                        }

                        @Override
                        public void onSuccess() {
                            SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                            notifyRequestFailed();
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            notifyRequestFailed();
                        }
                    });
                }
            } else {
                notifyPrimaryFailed();
            }
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }


    public static Map<String, Object> buildBaseMap(final String ppn, String baseFilter, String schoolFilter) {
        // Starts a fresh update map holding basefilter and schoolfilter; uploadFamily and
        // FamilyUploader pass an empty basefilter. Returns null if building the map fails.
        try {
            Map<String, Object> tasks = new HashMap<>();
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "basefilter", baseFilter);
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "schoolfilter", schoolFilter);
            return tasks;

        } catch (Exception ignore) {
            return null;
        }
    }

    public static void putFamilySettings(Context context, final String ppn, String schoolFilterTable, int filterKind, Map<String, Object> tasks) {
        // Copies store groups 6–11 into tasks, which is changed in place. Groups 6–9 go under
        // categories/0/<their category>/, group 10 under bl/, and group 11 under marked/ as
        // url/description objects. An empty store maps its path to null. Afterwards it sets age,
        // filterkind and schoolfilter.
        BlockedUrlStore manager0 = new BlockedUrlStore(context, ppn, 6);
        BlockedUrlStore manager1 = new BlockedUrlStore(context, ppn, 7);
        BlockedUrlStore manager2 = new BlockedUrlStore(context, ppn, 8);
        BlockedUrlStore manager3 = new BlockedUrlStore(context, ppn, 9);
        BlockedUrlStore manager4 = new BlockedUrlStore(context, ppn, 10);
        BlockedUrlStore manager5 = new BlockedUrlStore(context, ppn, 11);
        if (manager0.getItems().size() > 0) {
            String[] shared = new String[manager0.getItems().size()];
            int position = 0;
            for (String snap : manager0.getItems()) {
                shared[position] = snap;
                position++;
            }
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager0.getCategory() + "/", Arrays.asList(shared));
        } else {
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager0.getCategory() + "/", null);
        }
        // Drops a whole-categories entry the map may already hold (clearFilters and
        // buildSettingsMapAll put one), so that it does not go out in the same update as the
        // categories/0/... entries.
        if (tasks.containsKey(DatabasePaths.getFamilyPath(ppn) + "categories")) {
            tasks.remove(DatabasePaths.getFamilyPath(ppn) + "categories");
        }


        if (manager1.getItems().size() > 0) {
            String[] lock = new String[manager1.getItems().size()];
            int positionLock = 0;
            for (String snap : manager1.getItems()) {
                lock[positionLock] = snap;
                positionLock++;
            }
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager1.getCategory() + "/", Arrays.asList(lock));
        } else {
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager1.getCategory() + "/", null);
        }

        if (manager2.getItems().size() > 0) {
            String[] words = new String[manager2.getItems().size()];
            int positionWords = 0;
            for (String snap : manager2.getItems()) {
                words[positionWords] = snap;
                positionWords++;
            }
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager2.getCategory() + "/", Arrays.asList(words));
        } else {
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager2.getCategory() + "/", null);
        }

        if (manager3.getItems().size() > 0) {
            String[] urlsplus = new String[manager3.getItems().size()];
            int positionPlus = 0;
            for (String snap : manager3.getItems()) {
                urlsplus[positionPlus] = snap;
                positionPlus++;
            }
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager3.getCategory() + "/", Arrays.asList(urlsplus));
        } else {
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories/0/" + manager3.getCategory() + "/", null);
        }
        if (manager4.getItems().size() > 0) {
            String[] blocked = new String[manager4.getItems().size()];
            int positionBlocked = 0;
            for (String snap : manager4.getItems()) {
                blocked[positionBlocked] = snap;
                positionBlocked++;
            }
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "bl/", Arrays.asList(blocked));
        } else {
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "bl/", null);
        }
        if (manager5.getMarkers().size() > 0) {
            FamilyObject[] marked = new FamilyObject[manager5.getMarkers().size()];
            int positionMarked = 0;
            for (MarkersItem snap : manager5.getMarkers()) {
                marked[positionMarked] = new FamilyObject(snap.getUrl(), snap.getDescrip());
                positionMarked++;
            }
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "marked/", Arrays.asList(marked));
        } else {
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "marked", null);
        }
        // age is always set to 2 here, whatever value the map held.
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "age", 2);
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "filterkind", filterKind);
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "schoolfilter", schoolFilterTable);

    }

    public static Map<String, Object> buildSettingsMap(final String ppn, ArrayList<MarkersItem> marked, ArrayList<String> ble, String basefilterEdit, String schoolfilterEdit, int ageEdit) {
        // Builds an update that writes marked, bl, schoolfilter, basefilter and age only under
        // getSaveSchoolPath(ppn), with empty lists mapped to null. A null list argument makes it
        // return null after sending onStart to primary listeners.
        try {
            Map<String, Object> tasks = new HashMap<>();
            if (marked.size() > 0) {
                FamilyObject[] markedCl = new FamilyObject[marked.size()];
                int positionMarked = 0;
                for (MarkersItem snap : marked) {
                    markedCl[positionMarked] = new FamilyObject(snap.getUrl(), snap.getDescrip());
                    positionMarked++;
                }
                tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "marked/", Arrays.asList(markedCl));
            } else {
                tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "marked/", null);
            }
            if (ble.size() > 0) {
                String[] blocked = new String[ble.size()];
                int positionBlocked = 0;
                for (String snap : ble) {
                    blocked[positionBlocked] = snap;
                    positionBlocked++;
                }
                tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "bl/", Arrays.asList(blocked));
            } else {
                tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "bl/", null);
            }
            tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "schoolfilter", schoolfilterEdit);
            tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "basefilter", basefilterEdit);
            tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "age", ageEdit);
            return tasks;

        } catch (Exception ignore) {
            notifyPrimaryFailed();
            return null;
        }
    }

    public static Map<String, Object> buildSettingsMapAll(final String ppn, ArrayList<MarkersItem> marked, ArrayList<String> ble, String basefilterEdit, String schoolfilterEdit, int ageEdit) {
        // Writes the same values under both getFamilyPath and getSaveSchoolPath, and nulls the
        // family categories node. Two entries differ between the sides: the saved marked list is
        // written only when it is non-empty, and bl goes only to the family side.
        try {
            Map<String, Object> tasks = new HashMap<>();

            if (marked.size() > 0) {
                FamilyObject[] markedCl = new FamilyObject[marked.size()];
                int positionMarked = 0;
                for (MarkersItem snap : marked) {
                    markedCl[positionMarked] = new FamilyObject(snap.getUrl(), snap.getDescrip());
                    positionMarked++;
                }
                tasks.put(DatabasePaths.getFamilyPath(ppn) + "marked/", Arrays.asList(markedCl));
                tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "marked/", Arrays.asList(markedCl));
            } else {
                tasks.put(DatabasePaths.getFamilyPath(ppn) + "marked/", null);
            }

            if (ble.size() > 0) {
                String[] blocked = new String[ble.size()];
                int positionBlocked = 0;
                for (String snap : ble) {
                    blocked[positionBlocked] = snap;
                    positionBlocked++;
                }
                tasks.put(DatabasePaths.getFamilyPath(ppn) + "bl/", Arrays.asList(blocked));
            } else {
                tasks.put(DatabasePaths.getFamilyPath(ppn) + "bl/", null);
            }

            tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories", null);
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "schoolfilter", schoolfilterEdit);
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "basefilter", basefilterEdit);
            tasks.put(DatabasePaths.getFamilyPath(ppn) + "age", ageEdit);
            tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "schoolfilter", schoolfilterEdit);
            tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "basefilter", basefilterEdit);
            tasks.put(DatabasePaths.getSaveSchoolPath(ppn) + "age", ageEdit);
            return tasks;

        } catch (Exception ignore) {
            notifyPrimaryFailed();
            return null;
        }
    }

    public static void putOmFlag(String ppn, int om, Map<String, Object> tasks) {
        // om 1 writes 1, and any other value writes null; for example, om 2 becomes null.
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "om", (om == 1) ? Integer.valueOf(1) : null);
    }

    /**
     * Adds to the update map the entries that clear the lists and filters of the package.
     */
    public static void clearFilters(String ppn, Map<String, Object> tasks) {
        // bl, categories and marked get null, while the two filter strings get "" rather than
        // null.
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "bl", null);
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "categories", null);
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "schoolfilter", "");
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "basefilter", "");
        tasks.put(DatabasePaths.getFamilyPath(ppn) + "marked", null);
    }

    public static void sendFilterKind(String pplId, int filterKind, int fk, Map<String, Object> tasks, final NotificationSource activityIntro) {
        // Adds filterkind and fk to tasks, with fk 0 becoming null, and sends the whole map. A
        // null map fails at once through isReady. Otherwise reset is called on success and isReady
        // on failure. syncFamily ends each branch it handles with this call.
        try {
            if (tasks == null) {
                activityIntro.isReady();
                return;
            }

            tasks.put(DatabasePaths.getFamilyPath(pplId) + "filterkind", filterKind);
            tasks.put(DatabasePaths.getFamilyPath(pplId) + "fk", (fk != 0) ? Integer.valueOf(fk) : null);
            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {


                    activityIntro.reset();
                }


                @Override
                public void onFailure(Exception exception) {


                    activityIntro.isReady();
                }
            });
        } catch (Exception ignore) {

            activityIntro.isReady();
        }
    }

    private static void putDigitalWellbeingSlot(final String ppn, PlannerGrid pg, int wd, int h, Map<String, Object> tasks) {
        // Puts the four planner keys of one slot into tasks under getFamilySchoolPath(ppn): listen
        // and mode values as decimal strings, app and perms as given, and null where the grid has
        // no value. For example, wd 2 and h 9 give li_2_09, mn_2_09, ap_2_09 and pe_2_09. An
        // exception is swallowed, so a slot can be left with only its first keys set.
        try {
            String liKey = liKey(wd, h);
            String mnKey = mnKey(wd, h);
            String apKey = apKey(wd, h);
            String peKey = peKey(wd, h);

            if (pg.hasListenValue(wd, h)) {
                int l = pg.getListenValue(wd, h);
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + liKey, String.valueOf(l));
            } else {
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + liKey, null);
            }
            if (pg.hasModeValue(wd, h)) {
                int m = pg.getModeValue(wd, h);
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + mnKey, String.valueOf(m));
            } else {
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + mnKey, null);
            }
            if (pg.hasApp(wd, h)) {
                String app = pg.getApp(wd, h);
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + apKey, app);
            } else {
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + apKey, null);
            }

            if (pg.hasPerms(wd, h)) {
                String pe = pg.getPerms(wd, h);
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + peKey, pe);
            } else {
                tasks.put(DatabasePaths.getFamilySchoolPath(ppn) + peKey, null);
            }
        } catch (Exception e) {

        }
    }

    // Recorre los 7 días de la semana y las 24 horas de cada día
    private static void putDigitalWellbeing(final String ppn, PlannerGrid pg, Map<String, Object> tasks) {
        // 7 × 24 = 168 slots, for 672 map entries in all.
        for (int wd = 0; wd < 7; wd++) {
            for (int h = 0; h < 24; h++) {
                try {
                    putDigitalWellbeingSlot(ppn, pg, wd, h, tasks);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    static void putDigitalWellbeingMap(final String ppn, PlannerGrid pg, Map map) {
        // Package-level entry that lets FamilyUploader reuse putDigitalWellbeing.
        putDigitalWellbeing(ppn, pg, map);
    }

    static Context getAppContext() {
        return appContext;
    }

    static HashMap getEnabledMap() {
        return enabledByPackage;
    }

    /**
     * Applies the block-list edits: action 5 adds a key and any other action removes it. The
     * resulting list is rewritten as indexed children under bl. Only removals remove the bl node
     * before writing.
     */
    public static void syncBlockList(final String ppn, final BlockedUrlStore bal, ArrayList<CategoriesItem> incLis) {
        try {
            notifyPrimaryStarted();
            final Map<String, Object> tasks = new HashMap<>();
            int location = 0;
            boolean removed = false;
            for (CategoriesItem ffString : incLis) {
                // Example: bal holds a and b, and incLis has (b, action 4). b is removed and
                // removed becomes true, so bl is deleted and then bl/0 = a is written. Adding a
                // key that is already present, or removing one that is absent, changes nothing.
                if (ffString.getAccion() == 5) {
                    if (!FamilySync.containsInEither(ffString.getKey(), bal, null)) {
                        bal.add(ffString.getKey());
                    }
                } else {
                    if (FamilySync.containsInEither(ffString.getKey(), bal, null)) {
                        bal.remove(ffString.getKey());
                        removed = true;
                    }
                }
            }


            final ArrayList<String> fStrList = bal.getItems();
            // The whole list is written even when nothing changed, as long as it is non-empty.
            if (fStrList.size() > 0) {
                for (String fString : fStrList) {
                    tasks.put(DatabasePaths.getFamilyPath(ppn) + "bl/" + location, fString);
                    location++;
                }
            }
            if (removed) {
                DatabasePaths.getFamilyRef(ppn).child("bl").removeValue(new TaskCallback() {
                    @Override
                    public void onCanceled() {
                        EmptyCallbacks.noOp(this);
                    }

                    @Override
                    public void onSuccess() {
                        if (tasks.size() > 0) {
                            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                                @Override
                                public void onCanceled() {
                                    EmptyCallbacks.noOp(this);
                                }

                                @Override
                                public void onSuccess() {
                                    SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                                    notifyRequestFailed();
                                }


                                @Override
                                public void onFailure(Exception exception) {
                                    notifyRequestFailed();
                                }
                            });
                        } else {
                            // An emptied list is written as the single placeholder "none", which
                            // primaryCallback skips when it reads bl.
                            tasks.put(DatabasePaths.getFamilyPath(ppn) + "bl/0", "none");
                            DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                                @Override
                                public void onCanceled() {
                                    EmptyCallbacks.noOp(this);
                                }

                                @Override
                                public void onSuccess() {
                                    SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                                    notifyRequestFailed();
                                }


                                @Override
                                public void onFailure(Exception exception) {
                                    notifyRequestFailed();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(final Exception dbError) {
                        notifyRequestFailed();
                    }
                });
            } else {
                if (tasks.size() > 0) {
                    DatabasePaths.getRegionRef().getReference().updateChildren(tasks, new TaskCallback() {
                        @Override
                        public void onCanceled() {
                            EmptyCallbacks.noOp(this);
                        }

                        @Override
                        public void onSuccess() {
                            SyncManager.queueNotification(ppn, 5, AuthSyncManager.getUserEmail(), "");
                            notifyRequestFailed();
                        }


                        @Override
                        public void onFailure(Exception exception) {
                            notifyRequestFailed();
                        }
                    });
                } else {
                    // Nothing was removed and the list is empty, so no request is sent and
                    // listeners get onStart.
                    notifyPrimaryFailed();
                }
            }
        } catch (Exception ignore) {
            notifyPrimaryFailed();
        }
    }

    /**
     * Asks the remote filter service for the package's filter. onCode17 and onFilterReady call
     * reset(), and an error calls isReady().
     */
    private static void fetchRemoteState(Context context, String key, final NotificationSource notificationSource) {
        InterfacePrefs pref = InterfacePrefs.getInstance(context);
        CloudFunctions.getDeviceHomeFilter(context, key, new CloudFunctions.DeviceHomeFilterCallback() {
            @Override
            public void onError() {
                notificationSource.isReady();
            }

            @Override
            public void onCode17() {
                // onCode17 stores "" as the school filter, and onFilterReady stores
                // basefilterEdit; FamilyUploader.reset then reads that value through
                // getFamilySchoolFilter.
                pref.setFamilySchoolFilter(key, "");
                notificationSource.reset();
            }

            @Override
            public void onFilterReady(Context ctx, String response, int filterType, ArrayList<MarkersItem> marked, ArrayList<String> ble, String schoolfilterEdit, String basefilterEdit, int ageEdit) {
                pref.setFamilySchoolFilter(key, basefilterEdit);
                pref.setBaseOnlyMarked(key, filterType);
                notificationSource.reset();
            }
        });

    }

    public static void uploadFamily(Context context, final String key, DataFamily child, final NotificationSource notificationSource) {
        // Uploads a DataFamily to the package's family node in one update: basefilter "", a chosen
        // school filter, the cleared filters from FilterSyncManager, and kpp only when it differs
        // from the stored value. It also sends the planner slots, the six lists, history and
        // filterkind 1. On success, the saved school filter becomes the current one, code 9 is
        // queued and reset is called; a failure calls isReady.
        Map<String, Object> tasks = new HashMap<>();

        InterfacePrefs pref = InterfacePrefs.getInstance(context);

        String save = pref.getSaveFamilySchoolFilter(key);
        String packages = null;
        // packages stays null when it is unchanged, which leaves kpp out of the update.
        if (!pref.getFamilyPackages(key).equals(child.getPackages())) {
            packages = child.getPackages();
        }
        String schoolFilter;
        boolean dirty = false;
        // Chooses the school filter. With filter perms 0, button 4 set to 1 picks the current
        // school filter, and any other value picks the saved one. With nonzero perms the choice is
        // the same, except that an empty saved filter marks the upload dirty, so the filter is
        // fetched remotely first.
        if ((pref.getDevicesFilterPerms(key) == 0)) {
            if (pref.getInternetPermsBtn4(key) == 1) {

                if (!pref.getFamilySchoolFilter(key).equalsIgnoreCase("")) {
                    schoolFilter = pref.getFamilySchoolFilter(key);
                } else {
                    schoolFilter = "";
                }
            } else {
                if (!save.equalsIgnoreCase("")) {
                    schoolFilter = save;
                } else {
                    schoolFilter = "";
                }
            }
        } else {
            if (pref.getInternetPermsBtn4(key) == 1) {
                schoolFilter = pref.getFamilySchoolFilter(key);
            } else {
                if (save.equalsIgnoreCase("")) {
                    schoolFilter = "";
                    dirty = true;
                } else {
                    schoolFilter = save;
                }

            }
        }

        // A one-slot array lets FamilyUploader replace the map the upload uses. The tasks map
        // built above is replaced on both paths.
        Map[] deviceTasks = new Map[]{tasks};
        if (dirty) {
            // On the dirty path, the upload runs later inside FamilyUploader.reset, once
            // fetchRemoteState has stored a school filter. A remote error ends in isReady without
            // an upload.
            fetchRemoteState(context, key, new FamilyUploader(deviceTasks, key, pref, context, packages, child, save, notificationSource));
        } else {
            deviceTasks[0] = FamilySync.buildBaseMap(key, "", schoolFilter);
            FilterSyncManager.clearFilters(context, key, deviceTasks[0]);
            if (packages != null) {
                deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "kpp", packages);
            }

            // Planner slots are added only when the DataFamily carries planner data.
            if (child.getDigitalWellbeing() != null && !(child.getDigitalWellbeing().isEmpty())) {
                putDigitalWellbeing(key, new PlannerGrid(context, key, child.getDigitalWellbeing()), deviceTasks[0]);
            }

            try {
                // Each list is copied into an array. If its getter returns null, the size call
                // throws and the path is set to null instead.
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
            // history is taken from child as it is, and filterkind is always 1 for an upload.
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "history/", child.getHistory());
            deviceTasks[0].put(DatabasePaths.getFamilyPath(key) + "filterkind/", 1);
            DatabasePaths.getRegionRef().getReference().updateChildren(deviceTasks[0], new TaskCallback() {
                @Override
                public void onCanceled() {
                    EmptyCallbacks.noOp(this);
                }

                @Override
                public void onSuccess() {
                    // Stores save, the saved school filter read at the start, even when the
                    // current filter was the one sent.
                    pref.setFamilySchoolFilter(key, save);
                    SyncManager.queueNotification(key, 9, AuthSyncManager.getUserEmail(), "");
                    notificationSource.reset();
                }

                @Override
                public void onFailure(Exception exception) {

                    notificationSource.isReady();
                }
            });
        }
    }

    public static void syncFamily(final Context context, final String key, final int access, final int mode,
                                  final String schoolFilter, final int filterKind, final int fk,
                                  final Map<String, Object> dMap, final NotificationSource initialTable) {
        try {
            switch (access) {
                case 1:
                    switch (mode) {
                        case 0:
                        case 2:
                            // age 2 is set together with the cleared filters.
                            FamilySync.clearFilters(key, dMap);
                            dMap.put(DatabasePaths.getFamilyPath(key) + "age", 2);
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                        case 3:
                            // putFamilySettings runs first, so for any key that both write, the
                            // value from FilterSyncManager.clearFilters is the one left in the
                            // map.
                            FamilySync.putFamilySettings(context, key, schoolFilter, filterKind, dMap);
                            FilterSyncManager.clearFilters(context, key, dMap);
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                        default:
                            initialTable.isReady();
                            break;
                    }
                    break;
                case 3:
                    switch (mode) {
                        case 0:
                        case 2:
                            FilterSyncManager.putFilters(context, key, filterKind, dMap);
                            // clearFilters runs after putFilters, so for any key that both write,
                            // the cleared value wins.
                            FamilySync.clearFilters(key, dMap);
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                        case 1:
                            FilterSyncManager.putFilters(context, key, filterKind, dMap);
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                        case 3:
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                    }
                    break;
                case 0:
                case 2:
                    switch (mode) {
                        case 0:
                        case 2:
                            // Only age is added here; the rest of dMap stays as the caller built
                            // it.
                            dMap.put(DatabasePaths.getFamilyPath(key) + "age", 2);
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                        case 1:
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                        case 3:
                            FamilySync.putFamilySettings(context, key, schoolFilter, filterKind, dMap);
                            FilterSyncManager.clearFilters(context, key, dMap);
                            FamilySync.sendFilterKind(key,
                                    filterKind, fk,
                                    dMap, new NotificationSource() {
                                        @Override
                                        public boolean isReady() {
                                            initialTable.isReady();
                                            return false;
                                        }

                                        @Override
                                        public void reset() {
                                            SyncManager.queueNotification(key, 5, AuthSyncManager.getUserEmail(), "");
                                            initialTable.reset();
                                        }
                                    });
                            break;
                        default:
                            initialTable.isReady();
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            // An exception while building or sending the map ends in isReady.
            initialTable.isReady();
        }
    }
}
