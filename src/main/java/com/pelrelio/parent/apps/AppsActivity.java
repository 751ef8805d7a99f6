/*
 * Shows the selected student's apps in a grid and lets a parent allow or block each app, or all of
 * them at once, from floating buttons. FBSyncStp supplies the package list through
 * appsSyncListener, and reloadApps merges it with two action maps from InterfacePrefs. The device
 * map supplies the server flags and the family map the local flags; blocked apps are dropped and
 * the adapter is refreshed. Edits go to the single PendingSync instance, which batches them by
 * package and sends them on the LocalSyncService background queue, then reloads the list when the
 * send completes. The planner grid sets the shared `loading` flag for the current weekday and
 * hour, and while it is set every edit only shows a wait toast. Sync listeners are registered once
 * the device is online and removed in onDestroy; the network dialog and syncListener are tied to
 * onResume and onPause.
 */
package com.pelrelio.parent.apps;

import app.common.AdLoader;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;
import app.attrs.InterfacePrefs;
import picker.ConfirmDialog;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FBSyncStp;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncListener2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AppsActivity extends AppCompatActivity implements Refreshable {
    private AdLoader loader = null;
    /**
     * Re-entrancy guard for reloadIfIdle, so a reload triggered while another is running is
     * skipped rather than nested.
     */
    private boolean refreshing = false;
    private final Handler handler = new Handler();
    private LocalSyncService syncManager = null;
    private CountedDialog networkMonitor = null;
    /**
     * True only between onResume and onPause; onStateChanged uses it so the network dialog is
     * shown or dismissed only while the screen is visible.
     */
    private boolean resumed = false;
    /**
     * Backing list shared with the adapter. onActionsLoaded rebuilds it, and reloadApps sorts it
     * and removes blocked entries in place.
     */
    public ArrayList<StudentApp> apps;
    private AppListAdapter appsAdapter;
    private TextView titleView, subtitleView, messageView;
    private LinearLayout emptyLayout;
    private com.pelrelio.parent.planner.PlannerGrid planner;
    private FloatingActionButton menuFab = null;
    private FloatingActionButton allowAllFab = null;
    private FloatingActionButton blockAllFab = null;
    private FloatingActionButton clearAllFab = null;
    GridView gridView = null;
    /**
     * Flipped on each updateActionButtons call that is neither loading nor on an empty list.
     */
    private boolean fabsExpanded = false;
    /**
     * Set by reloadApps from the planner check. While true, toggles and bulk actions are refused
     * with a wait toast.
     */
    private boolean loading = false;

    /**
     * Added in onResume and removed in onPause, so these callbacks arrive only while the screen is
     * in front.
     */
    SyncListener2 syncListener = new SyncListener2() {
        private void reloadSafely() {
            try {
                reloadIfIdle();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onStateChanged(boolean status) {
            try {
                if (networkMonitor != null && resumed) {
                    if (!status) {
                        networkMonitor.show2();
                    } else {
                        networkMonitor.dismiss(true);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSync() {
            try {
                if (syncManager != null) {
                    syncManager.stopSync();
                    DialogUtils.exitApp(AppsActivity.this, handler);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onReset() {
            try {
                // When a student is still selected, every per-student piece is pointed at
                // DeviceRepository.SELECTED: title, planner, pending changes, sync registrations
                // and notification. pendingSync is switched before the listeners are
                // re-registered, so changes queued for the previous student are discarded instead
                // of being sent under the new id.
                if (DialogUtils.isSelected(AppsActivity.this)) {
                    updateTitle();
                    planner = new com.pelrelio.parent.planner.PlannerGrid(AppsActivity.this, DeviceRepository.SELECTED);
                    pendingSync.switchStudent(DeviceRepository.SELECTED);
                    FamilySync.register(AppsActivity.this, DeviceRepository.SELECTED, refreshListener, exitListener);
                    FBSyncStp.subscribe(AppsActivity.this, DeviceRepository.SELECTED, appsSyncListener);
                    new PhoneNotificationQueue(AppsActivity.this, DeviceRepository.SELECTED).showLatest(AppsActivity.this);
                    // Posted to the UI thread because reloadApps changes views and notifies the
                    // adapter.
                    runOnUiThread(this::reloadSafely);
                } else {
                    // No student is selected any more, so the screen closes.
                    finish();
                }
            } catch (Exception ignored) {
            }
        }
    };

    DialogUtils.ActionListener infoDialogListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
        }

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog dialog = new ConfirmDialog(AppsActivity.this);
                if (dialog.hasMultiplePhones()) {
                    dialog.show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Drives the loader for the family sync. A finished load reloads the list; start and cancel
     * release the loader, and an update shows it.
     */
    SyncListener refreshListener = new SyncListener() {
        @Override
        public void onStart() {
            try {
                cancelLoading();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            try {
                reloadIfIdle();
                syncWithServer();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                cancelLoading();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                loader.show();
            } catch (Exception ignored) {
            }
        }
    };

    SyncListener exitListener = new SyncListener() {
        @Override
        public void onStart() {
            try {
                cancelLoading();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            try {
                // The activity closes after a load if either of these two conditions holds.
                if (InterfacePrefs.getInstance(AppsActivity.this).hasTrdbChanged()) {
                    finish();
                }
                if (!FamilySync.isLimited()) {
                    finish();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                cancelLoading();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                loader.show();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Subscribed in NotificationSource.reset and onReset, and unsubscribed in onDestroy.
     */
    FBSyncStp.PackageListener appsSyncListener = new FBSyncStp.PackageListener() {
        private void cancelLoadingSafely() {
            try {
                cancelLoading();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onActionsLoaded(ArrayList<AppAction> actions) {
            try {
                // The list is rebuilt from scratch and each entry starts with flags -1, meaning
                // none. reloadApps then fills in the real flags from prefs. A name that appears
                // twice in actions adds two entries.
                apps.clear();
                for (final AppAction action : actions) {
                    final String packageName = action.getName();
                    String label = FBSyncStp.getLocalizedTitle(packageName);
                    StudentApp app = new StudentApp(DeviceRepository.SELECTED, packageName, label, -1, -1, false);
                    apps.add(app);
                }
                reloadApps();
            } catch (Exception exception) {
                Log.e("ActivityApps", exception.toString());
            }
            try {
                // Sits outside the first try, so the loader is released one second later even when
                // rebuilding the list threw.
                handler.postDelayed(this::cancelLoadingSafely, 1000);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onRefresh() {
            try {
                reloadApps();
            } catch (Exception exception) {
                Log.e("ActivityApps", exception.toString());
            }
        }

        @Override
        public void onCanceled() {
            // do nothing
        }
    };

    /**
     * The only PendingSync instance. Its student id follows the selection through switchStudent,
     * called in onCreate and onReset.
     */
    private final PendingSync pendingSync = new PendingSync();

    private final AppListAdapter.AppActionListener appActionListener = new AppListAdapter.AppActionListener() {
        @Override
        public int onToggle(StudentApp app) {
            try {
                if (loading) {
                    Toast.makeText(AppsActivity.this, getString(R.string.msg_splus_wait_reload), Toast.LENGTH_LONG).show();
                } else {
                    // The returned action is the new state for the adapter. An allowed app queues
                    // 0 (block); any other app queues 1 (allow). While loading or on an error the
                    // result is 0 and nothing is queued.
                    boolean allowed = !app.isAllowed();
                    int action = allowed ? 1 : 0;
                    pendingSync.queueChange(app.getPackageName(), action);
                    return action;
                }
            } catch (Exception ignored) {
            }
            return 0;
        }

        @Override
        public void onClearAll() {
            try {
                if (!loading) {
                    // Drops every queued per-app change and asks for a full sync within 10 ms.
                    pendingSync.requestFullSync();
                } else {
                    Toast.makeText(AppsActivity.this, getString(R.string.msg_splus_wait_reload), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Kept in a field so onPause can remove the same instance that onResume posted.
     */
    private final Runnable refreshRunnable = () -> postRefresh();

    private void setupViews() {
        gridView = (GridView) findViewById(R.id.gridViewItems);
        appsAdapter = new AppListAdapter(this, apps, appActionListener);
        gridView.setAdapter(appsAdapter);
        // Autofill options are set only on API 27 (O_MR1) and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // do nothing
        } else {
            appsAdapter.setAutofillOptions();
        }
        // reloadApps reads planner, gridView and the empty-view widgets, so onCreate must assign
        // them before calling setupViews.
        reloadApps();

        if (menuFab != null) {
            menuFab.setVisibility(View.VISIBLE);
            // The menu button only expands or collapses the bulk-action buttons.
            menuFab.setOnClickListener(v -> onToggleClicked(v));
        }
        if (clearAllFab != null) {
            clearAllFab.setOnClickListener(v -> onClearAllClicked(v));
        }
        if (allowAllFab != null) {
            allowAllFab.setOnClickListener(v -> onAllowAllClicked(v));
        }
        if (blockAllFab != null) {
            blockAllFab.setOnClickListener(v -> onBlockAllClicked(v));
        }
    }

    private void onToggleClicked(View v) {
        updateActionButtons();
    }

    private void onClearAllClicked(View v) {
        appActionListener.onClearAll();
        // updateActionButtons flips fabsExpanded, so the menu collapses after the action it was
        // open for.
        updateActionButtons();
    }

    private void onAllowAllClicked(View v) {
        if (loading) {
            updateActionButtons();
            return;
        }
        // Queues 1 (allow) for every listed app and flushes after 10 ms instead of the 3 s batching delay.
        for (StudentApp app : apps) {
            pendingSync.queueChange(app.getPackageName(), 1);
        }
        pendingSync.scheduleSoon();
        updateActionButtons();
    }

    private void onBlockAllClicked(View v) {
        // While loading no change is queued; updateActionButtons then only shows the wait toast.
        if (loading) {
            updateActionButtons();
            return;
        }
        // Queues 0 (block) for every listed app, then flushes after 10 ms.
        for (StudentApp app : apps) {
            pendingSync.queueChange(app.getPackageName(), 0);
        }
        pendingSync.scheduleSoon();
        updateActionButtons();
    }

    private void refreshSafely() {
        try {
            syncWithServer();
        } catch (Exception ignored) {
        }
    }

    private void postRefresh() {
        try {
            runOnUiThread(this::refreshSafely);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses case-sensitive String.compareTo, so capitals sort first: "Zoo" comes before "apple". A
     * null label on the first app throws.
     */
    private static final Comparator<StudentApp> compareByName = (a, b) -> a.getLabel().compareTo(b.getLabel());

    private void updateTitle() {
        try {
            DialogUtils.refreshSelectedLabel(this, titleView);
        } catch (Exception ignored) {
        }
    }

    private void updateActionButtons() {
        try {
            if (loading) {
                Toast.makeText(AppsActivity.this, getString(R.string.msg_splus_wait_reload), Toast.LENGTH_LONG).show();
            } else if (apps.isEmpty()) {
                allowAllFab.setVisibility(View.GONE);
                blockAllFab.setVisibility(View.GONE);
                clearAllFab.setVisibility(View.GONE);
            } else {
                fabsExpanded = !fabsExpanded;
                if (fabsExpanded) {
                    HashMap<String, AppAction> actions = InterfacePrefs.getInstance(AppsActivity.this).getFamilyAppActions(DeviceRepository.SELECTED);
                    // Clear-all appears only when the family map holds pending actions for the
                    // student.
                    clearAllFab.setVisibility(!actions.isEmpty() ? View.VISIBLE : View.GONE);
                    allowAllFab.setVisibility(View.VISIBLE);
                    blockAllFab.setVisibility(View.VISIBLE);
                } else {
                    allowAllFab.setVisibility(View.GONE);
                    blockAllFab.setVisibility(View.GONE);
                    clearAllFab.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void reloadIfIdle() {
        try {
            // The flag is also reset in the catch, so an exception in reloadApps cannot block
            // every later reload.
            if (!refreshing) {
                refreshing = true;
                reloadApps();
                refreshing = false;
            }
        } catch (Exception ignored) {
            refreshing = false;
        }
    }

    private void syncWithServer() {
        try {
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            prefs.getPlannerForGenioraState(DeviceRepository.SELECTED);
            prefs.getPlannerForGenioraEnd(DeviceRepository.SELECTED);
        } catch (Exception ignored) {
        }
    }

    public void cancelLoading() {
        try {
            if (loader != null) {
                loader.release(true);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void refresh() {
        finish();
    }

    /**
     * Synchronized on the activity, so reloads started by listeners, setup and PendingSync
     * callbacks do not overlap on the shared list.
     */
    public synchronized void reloadApps() {
        InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        // Stored planner slots are loaded only once PlannerActivity reports the cutoff has passed;
        // otherwise the planner is loaded with an empty list.
        if (PlannerActivity.isCutoffPassed(this)) {
            ArrayList<String> slots = prefs.getPlannerForGenioraList(DeviceRepository.SELECTED);
            planner.load(slots);
        } else {
            planner.load(new ArrayList<String>());
        }
        int dayIndex = PleaseListenActivity.getWeekdayIndex();
        int hourIndex = PleaseListenActivity.getCurrentHour();
        // With no planner entry for the current weekday and hour, the grid gets a 10 dp top margin
        // and editing is unlocked. Otherwise the wait message shows, the margin becomes 65 dp and
        // edits are locked. At a display density of 2.0 that is 20 px versus 130 px.
        if (!planner.hasApp(dayIndex, hourIndex)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            params.setMargins(params.leftMargin, margin, params.rightMargin, params.bottomMargin);
            gridView.setLayoutParams(params);
            loading = false;
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.msg_splus_wait_reload));
            subtitleView.setVisibility(View.GONE);
            subtitleView.setText("");
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                params.setMargins(params.leftMargin, margin, params.rightMargin, params.bottomMargin);
                gridView.setLayoutParams(params);
            }
            loading = true;
        }
        String packageName, label;

        // List.sort needs API 24 (N), so older devices use Collections.sort.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Collections.sort(apps, compareByName);
        } else {
            apps.sort(compareByName);
        }

        // Device actions become server flags and family actions become local flags, and a package
        // missing from a map gets -1. Example: device action 1 with no family entry gives flags 1,
        // so the app is allowed and kept. A family action of 2 overrides it to 2, so the app
        // counts as blocked and is removed.
        HashMap<String, AppAction> deviceActions = prefs.getDeviceAppActions(DeviceRepository.SELECTED);
        HashMap<String, AppAction> pendingActions = prefs.getFamilyAppActions(DeviceRepository.SELECTED);
        int serverFlags, locaFlags;
        for (int i = 0; i < apps.size(); ) {
            StudentApp app = apps.get(i);
            packageName = app.getPackageName();
            label = FBSyncStp.getLocalizedTitle(packageName);
            app.setLabel(label);
            serverFlags = deviceActions.containsKey(packageName) ? deviceActions.get(packageName).getAction() : -1;
            locaFlags = pendingActions.containsKey(packageName) ? pendingActions.get(packageName).getAction() : -1;
            app.setServerFlags(serverFlags);
            app.setLocalFlags(locaFlags);
            if (app.isBlocked()) {
                // The index advances only when the app is kept, because remove shifts the next
                // element down into slot i.
                apps.remove(i);
            } else {
                i++;
            }
        }

        // The adapter is notified once, after every entry has been updated or removed.
        appsAdapter.notifyDataSetChanged();
    }

    /*
     *
     * Android main executable methods
     *
     * */

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide animation on every way out, including finishes triggered by the
        // listeners and by refresh.
        overridePendingTransition(R.anim.slide_left_noout, R.anim.slide_right);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The column count is re-read from resources after a configuration change and applied only
        // if it differs.
        int numColumns = gridView.getNumColumns();
        int columns = getResources().getInteger(R.integer.columns);
        if (numColumns != columns) {
            gridView.setNumColumns(columns);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apps = new ArrayList<>(100);
        // When this is null, none of the layout, views or listeners are set up.
        syncManager = LocalSyncService.getInstanceOrLogin(this);
        networkMonitor = new CountedDialog(this, this);
        if (syncManager != null) {
            try {
                setContentView(R.layout.activity_dashboard);
                findViewById(R.id.navigationToolbar);
                loader = new AdLoader(this, this);
                titleView = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.top_bar_label_title_apps), infoDialogListener);
                pendingSync.switchStudent(DeviceRepository.SELECTED);
                updateTitle();
                emptyLayout = (LinearLayout) findViewById(R.id.empty_view);
                messageView = (TextView) findViewById(R.id.textForEmpty);
                subtitleView = (TextView) findViewById(R.id.helpInfoText);
                menuFab = (FloatingActionButton) findViewById(R.id.fab);
                allowAllFab = (FloatingActionButton) findViewById(R.id.allow_all_activator);
                blockAllFab = (FloatingActionButton) findViewById(R.id.block_all_activator);
                clearAllFab = (FloatingActionButton) findViewById(R.id.clear_all_activator);
                // Must be assigned before setupViews, whose reloadApps call loads this planner.
                planner = new com.pelrelio.parent.planner.PlannerGrid(this, DeviceRepository.SELECTED);
                setupViews();
                reloadIfIdle();
                // The reset callback shows the loader and registers the family and package
                // listeners for the selected student; isReady always reports false.
                SyncHelper.runWhenOnline(this,
                        new NotificationSource() {
                            @Override
                            public boolean isReady() {
                                return false;
                            }

                            @Override
                            public boolean isHandled(int id) {
                                return ItemFilter.accepts(this, id);
                            }

                            @Override
                            public void reset() {
                                try {
                                    loader.show();
                                    FamilySync.register(AppsActivity.this, DeviceRepository.SELECTED, refreshListener, exitListener);
                                    FBSyncStp.subscribe(AppsActivity.this, DeviceRepository.SELECTED, appsSyncListener);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                );
            } catch (Exception exception) {
                Log.d("ActivityApps", Log.getStackTraceString(exception));
            }
        } else {
            // do nothing
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Each cleanup step has its own try, so a failure in one does not skip the others.
            FamilySync.removeListeners(refreshListener, exitListener);
        } catch (Exception ignored) {
        }
        try {
            FBSyncStp.unsubscribe(appsSyncListener);
        } catch (Exception ignored) {
        }
        try {
            cancelLoading();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Cancels a refresh that onResume posted but that has not run yet.
            handler.removeCallbacks(refreshRunnable);
        } catch (Exception ignored) {
        }
        try {
            // resumed is cleared first so that a state change arriving now does not reopen the
            // dialog.
            resumed = false;
            networkMonitor.dismiss(true);
            syncManager.removeListener(syncListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;
            DialogUtils.configureToolbar(this);
            if (!NetworkReceiver.isOnline(this)) {
                networkMonitor.show2();
            }
            try {
                handler.post(refreshRunnable);
            } catch (Exception ignored) {
            }
            syncManager.addListener(syncListener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Batches allow and block choices per package and sends them from the LocalSyncService
     * background queue. A single change waits 3 s, while bulk actions and full syncs wait 10 ms.
     */
    private class PendingSync implements Runnable {
        private String studentId = DeviceRepository.SELECTED;
        /**
         * Maps package name to action, 1 for allow and 0 for block; a later choice for the same
         * package replaces the earlier one. It is locked on itself because the UI thread writes it
         * while the background run copies it.
         */
        private final HashMap<String, Integer> pendingChanges = new HashMap<>();
        private boolean fullSyncPending = false;

        private void reloadAfterSync() {
            try {
                reloadApps();
                LocalSyncService manager = LocalSyncService.getInstance(AppsActivity.this);
                if (manager != null) {
                    // Posting again after each reload lets a later run send entries that
                    // removeSent kept because they changed during the send.
                    manager.postBackgroundDelayed(this, 3000);
                }
            } catch (Exception exception) {
                Log.e("ActivityApps", exception.toString());
            }
        }

        /**
         * Removes only entries still equal to what was sent. Example: "a"→1 is sent, then the user
         * queues "a"→0 before completion. The values differ, so "a"→0 stays for the next run.
         */
        private void removeSent(HashMap<String, Integer> sent) {
            synchronized (pendingChanges) {
                for (Map.Entry<String, Integer> entry : sent.entrySet()) {
                    if (entry.getValue().equals(pendingChanges.get(entry.getKey()))) {
                        pendingChanges.remove(entry.getKey());
                    }
                }
            }
        }

        public void queueChange(String packageName, int action) {
            try {
                synchronized (pendingChanges) { pendingChanges.put(packageName, action); }
                LocalSyncService manager = LocalSyncService.getInstance(AppsActivity.this);
                if (manager != null) {
                    // Every change posts the task again with a 3 s delay.
                    manager.postBackgroundDelayed(this, 3000);
                }
            } catch (Exception ignored) {
            }
        }

        public void scheduleSoon() {
            LocalSyncService manager = LocalSyncService.getInstance(AppsActivity.this);
            if (manager != null) {
                manager.postBackgroundDelayed(this, 10);
            }
        }

        /**
         * The full sync supersedes individual changes, so they are cleared.
         */
        public void requestFullSync() {
            fullSyncPending = true;
            synchronized (pendingChanges) { pendingChanges.clear(); }
            LocalSyncService manager = LocalSyncService.getInstance(AppsActivity.this);
            if (manager != null) {
                manager.postBackgroundDelayed(this, 10);
            }
        }

        public void switchStudent(String newStudentId) {
            // Switching students drops queued changes and the full-sync request, and removes the
            // scheduled task so nothing is sent under the new id.
            if (!studentId.equals(newStudentId)) {
                synchronized (pendingChanges) { pendingChanges.clear(); }
                fullSyncPending = false;
                LocalSyncService manager = LocalSyncService.getInstance(AppsActivity.this);
                if (manager != null) {
                    manager.removeBackgroundTask(this);
                }
                studentId = newStudentId;
            }
        }

        @Override
        public void run() {
            try {
                // A full sync takes priority over queued changes. The flag is cleared before the
                // call, so one request triggers one clear.
                if (fullSyncPending) {
                    fullSyncPending = false;
                    FamilySync.clearKeyPassword(this.studentId, this::reloadAfterSync);
                } else if (pendingChanges.isEmpty()) {
                    // Nothing to do
                } else {
                    // A copy of the map is passed in. The completion callback removes only the
                    // sent entries that have not changed since.
                    final HashMap<String, Integer> sent;
                    synchronized (pendingChanges) {
                        sent = new HashMap<>(pendingChanges);
                    }
                    FamilySync.updateAppActions(this.studentId, sent, () -> {
                        removeSent(sent);
                        reloadAfterSync();
                    });
                }
            } catch (Exception exception) {
                Log.e("ActivityApps", exception.toString());
            }
        }
    }
}
