/*
 * Starts the per-section filter sync chosen by which of four internet-permission buttons is set in
 * InterfacePrefs. Each starter's success path ends in FamilySync.syncFamily with a settings map
 * and a wrapping NotificationSource. That wrapper's isReady forwards to the caller's source and
 * returns false, and its reset calls the caller's reset 500 ms later on a Handler. fetchAndSync
 * starts the FetchCallback, FetchListener and FetchActionListener chain, which ends back in
 * launch. startHomeSync handles the school filter separately.
 */
package com.pelrelio.sync;

import android.content.Context;
import android.os.Handler;

import app.attrs.InterfacePrefs;
import com.pelrelio.parent.internetperms.MarkersItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncLauncher {

    public static void launch(Context context, String sectionId, NotificationSource source) {
        launchByState(context, sectionId, source);
    }

    /**
     * Buttons are checked in the order 1, 2, 3, 4, and the first one equal to 1 wins. If none is
     * set, nothing starts and the source is never called back.
     */
    private static void launchByState(Context context, String sectionId, NotificationSource source) {
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        if (prefs.getInternetPermsBtn1(sectionId) == 1) {
            // Each branch passes the type and state that getSyncMode gives for the same button,
            // for example button 1 gives 2 and button 3 gives 1.
            startSecondary(context, sectionId, 2, 2, source);
        } else if (prefs.getInternetPermsBtn2(sectionId) == 1) {
            startPlain(context, sectionId, 0, 0, source);
        } else if (prefs.getInternetPermsBtn3(sectionId) == 1) {
            startQueued(context, sectionId, 1, 1, 0, source);
        } else if (prefs.getInternetPermsBtn4(sectionId) == 1) {
            startMarked(context, sectionId, 3, 3, source);
        }
    }

    // ── Individual sync starters ─────────────────────────────────────

    public static void startMarked(Context context, String sectionId, int type, int state, NotificationSource source) {
        CloudFunctions.getDeviceHomeFilter(context, sectionId, new CloudFunctions.DeviceHomeFilterCallback() {
            @Override public void onError()  { source.isReady(); }

            @Override
            public void onCode17() {
                // Code 17 still syncs, but with an empty signature and no om flag.
                Map<String, Object> settings = FamilySync.buildBaseMap(sectionId, "", "");
                FamilySync.syncFamily(context, sectionId, type, state, "", 1, 1, settings, new NotificationSource() {
                    @Override public boolean isReady() { source.isReady(); return false; }
                    @Override public boolean isHandled(int flags) { return ItemFilter.accepts(this, flags); }
                    @Override public void reset() {
                        // A Handler built with no argument binds to the current thread's looper,
                        // so reset must be called on a looper thread. The caller's reset follows
                        // 500 ms later.
                        new Handler().postDelayed(() -> source.reset(), 500L);
                    }
                });
            }

            @Override
            public void onFilterReady(Context ctx, String sid, int omFlag, ArrayList<MarkersItem> marks, ArrayList<String> urls, String classId, String signature, int filterMode) {
                InterfacePrefs.getInstance(ctx).setBaseOnlyMarked(sid, omFlag);
                Map<String, Object> settings = FamilySync.buildBaseMap(sid, "", signature);
                FamilySync.putOmFlag(sectionId, omFlag, settings);
                FamilySync.syncFamily(ctx, sectionId, type, state, signature, 1, 1, settings, new NotificationSource() {
                    @Override public boolean isReady() { source.isReady(); return false; }
                    @Override public boolean isHandled(int flags) { return ItemFilter.accepts(this, flags); }
                    @Override public void reset() {
                        new Handler().postDelayed(() -> source.reset(), 500L);
                    }
                });
            }
        });
    }

    /**
     * Syncs at once with no network request, an empty signature and extra arguments 0, 0.
     */
    public static void startPlain(Context context, String sectionId, int type, int state, NotificationSource source) {
        Map<String, Object> settings = FamilySync.buildBaseMap(sectionId, "", "");
        FamilySync.syncFamily(context, sectionId, type, state, "", 0, 0, settings, new NotificationSource() {
            @Override public boolean isReady() { source.isReady(); return false; }
            @Override public boolean isHandled(int flags) { return ItemFilter.accepts(this, flags); }
            @Override public void reset() {
                new Handler().postDelayed(() -> source.reset(), 500L);
            }
        });
    }

    /**
     * Same as startPlain, except that the first extra argument is 2.
     */
    public static void startSecondary(Context context, String sectionId, int type, int state, NotificationSource source) {
        Map<String, Object> settings = FamilySync.buildBaseMap(sectionId, "", "");
        FamilySync.syncFamily(context, sectionId, type, state, "", 2, 0, settings, new NotificationSource() {
            @Override public boolean isReady() { source.isReady(); return false; }
            @Override public boolean isHandled(int flags) { return ItemFilter.accepts(this, flags); }
            @Override public void reset() {
                new Handler().postDelayed(() -> source.reset(), 500L);
            }
        });
    }

    /**
     * Fetches the device home profile rather than the filter and builds the full map with
     * buildSettingsMapAll from its markers and URLs. The cycle value is passed through as the last
     * extra argument, and launch passes 0.
     */
    public static void startQueued(Context context, String sectionId, int type, int state, int cycle, NotificationSource source) {
        CloudFunctions.getDeviceHomeProfile(context, sectionId, new CloudFunctions.DeviceHomeFilterCallback() {
            @Override public void onError()  { source.isReady(); }
            // Unlike startMarked, code 17 ends here with isHandled(1) and no sync.
            @Override public void onCode17() { source.isHandled(1); }

            @Override
            public void onFilterReady(Context ctx, String sid, int omFlag, ArrayList<MarkersItem> marks, ArrayList<String> urls, String classId, String signature, int filterMode) {
                Map<String, Object> settings = FamilySync.buildSettingsMapAll(sid, marks, urls, classId, signature, filterMode);
                FamilySync.putOmFlag(sectionId, omFlag, settings);
                InterfacePrefs.getInstance(ctx).setBaseOnlyMarked(sid, omFlag);
                FamilySync.syncFamily(ctx, sectionId, type, state, signature, 1, cycle, settings, new NotificationSource() {
                    @Override public boolean isReady() { source.isReady(); return false; }
                    @Override public boolean isHandled(int flags) { return ItemFilter.accepts(this, flags); }
                    @Override public void reset() {
                        new Handler().postDelayed(() -> source.reset(), 500L);
                    }
                });
            }
        });
    }

    // ── Fetch & sync pipeline ────────────────────────────────────────

    public static void fetchAndSync(Context context, String androidNum, NotificationSource source) {
        // The last step of this chain, after the profile write succeeds, calls launch for the same
        // key.
        FilterSyncManager.startFilterSync(context, androidNum, new FetchCallback(context, androidNum, source));
    }

    // ── Type helpers ──────────────────────────────────────────────────

    public static int getSyncMode(Context context, String sectionId) {
        // Buttons are checked here in the reverse of launchByState's order (4, 3, 2, 1). With more
        // than one button set, the mode returned can differ from the starter that launch picks,
        // and with none set it is 0.
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        if (prefs.getInternetPermsBtn4(sectionId) == 1) return 3;
        if (prefs.getInternetPermsBtn3(sectionId) == 1) return 1;
        if (prefs.getInternetPermsBtn2(sectionId) == 1) return 0;
        if (prefs.getInternetPermsBtn1(sectionId) == 1) return 2;
        return 0;
    }

    public static void startHomeSync(Context context, String androidNum, NotificationSource source) {
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        // Runs only when the cached filter perms are 0 and button 4 is set. Anything else reports
        // isHandled(2) to the source.
        if (prefs.getDevicesFilterPerms(androidNum) == 0L && prefs.getInternetPermsBtn4(androidNum) == 1) {
            // The school-filter flag alternates between calls. When set, it is cleared and the
            // school filter is emptied. When clear, the home filter is fetched and the flag is set
            // again once the reply arrives.
            if (prefs.isSchoolFilterForYourFilter(androidNum)) {
                prefs.setSchoolFilterForYourFilter(androidNum, false);
                FamilySync.updateSchoolFilter(context, androidNum, "");
            } else {
                CloudFunctions.getDeviceHomeFilter(context, androidNum, new CloudFunctions.DeviceHomeFilterCallback() {
                    @Override public void onError()  { source.isReady(); }
                    @Override public void onCode17() { source.isHandled(1); }

                    @Override
                    public void onFilterReady(Context ctx, String key, int omFlag, ArrayList<MarkersItem> marks, ArrayList<String> urls, String classId, String signature, int filterMode) {
                        // The map starts empty and gets only the om flag before it goes to
                        // putSchoolFilter along with the reply's signature.
                        Map<String, Object> settings = new HashMap<>();
                        FamilySync.putOmFlag(androidNum, omFlag, settings);
                        InterfacePrefs p = InterfacePrefs.getInstance(ctx);
                        p.setBaseOnlyMarked(key, omFlag);
                        p.setSchoolFilterForYourFilter(androidNum, true);
                        FamilySync.putSchoolFilter(ctx, key, "", signature, settings, new NotificationSource() {
                            // Unlike the starters above, this wrapper's isReady does not forward
                            // to the caller's source.
                            @Override public boolean isReady() { return false; }
                            @Override public boolean isHandled(int flags) { return ItemFilter.accepts(this, flags); }
                            @Override public void reset() {
                                new Handler().postDelayed(() -> source.reset(), 500L);
                            }
                        });
                    }
                });
            }
        } else {
            source.isHandled(2);
        }
    }
}
