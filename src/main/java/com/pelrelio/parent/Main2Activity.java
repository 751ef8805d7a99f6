package com.pelrelio.parent;

import app.common.AdLoader;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;
import app.common.TimeoutDialog;

import app.attrs.InterfacePrefs;
import app.attrs.MenuAdapter;

import picker.ConfirmDialog;

import settings.SettingsState;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.parent.androidsettings.AndroidSettingsActivity;
import com.pelrelio.parent.apps.AppsActivity;
import com.pelrelio.parent.audit.AnalysisActivity;
import com.pelrelio.parent.devices.SelectDeviceActivity;
import com.pelrelio.parent.geo.GeoActivity;
import com.pelrelio.parent.internetperms.InternetPermsActivity;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.parent.settings.SettingsActivity;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncResultListener;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.DeviceSyncManager2;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.NotificationSource;

import java.util.ArrayList;

/**
 * Home menu for the selected device. Rows are rebuilt from sync state and preferences on every
 * create, resume, pull-to-refresh and sync callback, so the visible list always reflects the
 * latest load.
 */
public class Main2Activity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Refreshable {
    /**
     * Interval for re-checking an unlocked, filtered device. At 60000 ms a lifted restriction is
     * polled once a minute until it is locked again.
     */
    private static final int REFRESH_INTERVAL_MS = 60000;

    private ListView listView = null;
    private GridView gridView = null;
    private ArrayList<MainOption> options;
    private MenuAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView titleView;
    private TextView statusTextView;
    private TextView secondaryTextView;
    private TextView progressTextView;
    private LinearLayout statusLayout;
    private int backPressCount = 0;
    private final Handler handler = new Handler();
    private LocalSyncService syncManager = null;
    private CountedDialog dialogHelper = null;
    private AdLoader deviceHelper = null;
    private boolean resumed = false;
    Parcelable listState = null;

    /**
     * Values stored in MainOption.val; onItemClick switches on them, so each value must stay
     * unique and match a case there.
     */
    private final int kind0 = 0; //oirme
    private final int kind1 = 1; //permisos por aplicacion
    private final int kind2 = 2; //planificador
    private final int kind3 = 3; //audit
    private final int kind4 = 4; //geoloc
    private final int kind5 = 5; //settings
    private final int kind6 = 6; //sincro
    private final int kind7 = 7; //limite de apps
    private final int kind8 = 8; //permisos y ajustes

    private TimeoutDialog progressHelper = null;

    /**
     * Listener for DeviceSyncManager2, added in onReset and removed in onDestroy. Each step has
     * its own try so a failed menu rebuild still hides the loader.
     */
    SyncListener syncListener = new SyncListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onLoaded() {
            try {
                refreshOptions();
                updateTitle();
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
            try {
                deviceHelper.release(true);
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onCanceled() {
            try {
                deviceHelper.release(true);
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onUpdated() {

        }
    };


    /**
     * Registered with FamilySync. On load the loader is hidden only once the selected device
     * reports as synced; otherwise it stays up until cancel or a later load.
     */
    SyncListener syncCallbackListener = new SyncListener() {
        @Override
        public void onStart() {
            try {
                deviceHelper.release(true);
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onLoaded() {
            try {
                refreshOptions();
                updateTitle();
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
            try

            {
                InterfacePrefs settings = InterfacePrefs.getInstance(Main2Activity.this);
                String s = settings.getDevicesSection(DeviceRepository.SELECTED);

                if (DeviceSyncManager2.isDeviceSynced(s)) {
                    deviceHelper.release(true);
                }
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onCanceled() {
            try {
                deviceHelper.release(true);
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onUpdated() {
            try {
                deviceHelper.show();
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }
    };

    /**
     * Second FamilySync listener. Besides rebuilding the menu it opens the timeout dialog when
     * trdb has changed, and the progressHelper null check keeps it to one dialog per activity.
     */
    SyncListener syncStateListener = new SyncListener() {
        @Override
        public void onStart() {
            try {
                deviceHelper.release(true);
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onLoaded() {
            try {
                updateTitle();
                refreshOptions();
                InterfacePrefs settings = InterfacePrefs.getInstance(Main2Activity.this);
                if (settings.hasTrdbChanged() && progressHelper == null) {
                    progressHelper = new TimeoutDialog(Main2Activity.this, null);
                    progressHelper.show(Main2Activity.this::finishWithDelay);
                }
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
            try {
                deviceHelper.release(true);
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onCanceled() {
            try {
                deviceHelper.release(true);
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onUpdated() {
            try {
                deviceHelper.show();
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }
    };

    /**
     * Observer of the sync service, attached in onResume and detached in onPause.
     */
    SyncListener2 syncObserver = new SyncListener2() {
        @Override
        public void onStateChanged(boolean connected) {
            try {
                // The resumed flag keeps the offline dialog from opening while paused; onPause
                // sets it false before dismissing.
                if (dialogHelper != null && resumed) {
                    if (!connected)
                        dialogHelper.show2();
                    else
                        dialogHelper.dismiss(true);
                }
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(Main2Activity.this, syncManager);
            } catch (Exception e) {

            }
        }

        // Runs on every resume. It re-registers the FamilySync and DeviceSyncManager2 listeners
        // each time, so those calls are relied on to tolerate repeat registration of the same
        // listener.
        @Override
        public void onReset() {
            try {
                updateTitle();

                PhoneNotificationQueue manager = new PhoneNotificationQueue(Main2Activity.this, DeviceRepository.SELECTED);
                manager.showLatest(Main2Activity.this);

                FamilySync.register(Main2Activity.this, DeviceRepository.SELECTED, syncCallbackListener, syncStateListener);
                DeviceSyncManager2.addListener(Main2Activity.this, syncListener);
                runOnUiThread(this::refreshOptionsNow);
            } catch (Exception e) {

            }
        }

        private void refreshOptionsNow() {
            refreshOptions();
        }
    };

    /**
     * Polling step. While the filter is on and the device unlocked it only re-posts itself; once
     * locked or unfiltered it rebuilds the menu, and refreshOptions decides whether polling
     * continues.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                boolean state = FamilySync.isInUtcDayWindow(Main2Activity.this, DeviceRepository.SELECTED);

                if (FamilySync.isFilterOn(Main2Activity.this, DeviceRepository.SELECTED)) {
                    if (state) {
                        handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
                    } else {
                        refreshOptions();
                    }
                } else {
                    refreshOptions();
                }
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }
    }

    DialogUtils.ActionListener deviceListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
        }

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog dialog = new ConfirmDialog(Main2Activity.this);
                // With a single device it is selected directly. get(0) throws on an empty list,
                // and the catch only logs it.
                if (dialog.hasMultiplePhones()) {
                    dialog.show();
                } else {
                    DeviceRepository repo = new DeviceRepository(Main2Activity.this);
                    repo.selectDevice(repo.getDevices().get(0));
                }
            } catch (Exception e) {
                Log.e("Main", e.toString());
            }
        }
    };

    private void openGeo() {
        try {
            startActivity(new Intent(this, GeoActivity.class));
        } catch (Exception e) {
            Log.e("Main", e.toString());
        }
    }

    private void openAnalysis() {
        try {
            startActivity(new Intent(this, AnalysisActivity.class));
        } catch (Exception e) {
            Log.e("Main", e.toString());
        }
    }

    /**
     * Posted from onResume when the inicio flag is set; finishWithDelay sets that flag, so a later
     * resume of this activity calls exitApp.
     */
    private final Runnable refreshRunnable = () -> runDeviceCheck();

    private final RefreshTask refreshTask = new RefreshTask();

    private void runDeviceCheck() {
        try {
            DialogUtils.exitApp(this, handler);
        } catch (Exception e) {

        }
    }

    /**
     * Called after returning from an option. It restores the scroll position saved in onItemClick
     * and re-enables item clicks that onItemClick turned off to block double taps.
     */
    private void restoreListState() {
        try {
            if (listState != null) {
                if (listView != null) {
                    listView.onRestoreInstanceState(listState);
                }
                if (gridView != null) {
                    gridView.onRestoreInstanceState(listState);
                }
            }

        } catch (Exception e) {
        }

        try {
            if (listView != null) {
                listView.setOnItemClickListener(this);
            }
            if (gridView != null) {
                gridView.setOnItemClickListener(this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the rows in display order. options is cleared first and the adapter is told in
     * every case, so a device that is not synced yet shows no rows.
     */
    private void refreshOptions() {
        InterfacePrefs settings = InterfacePrefs.getInstance(this);
        String s = settings.getDevicesSection(DeviceRepository.SELECTED);

        options.clear();
        if (DeviceSyncManager2.isDeviceSynced(s)) {
            // Kind 1 is the full menu. Any other kind shows only the pending-sync notice and
            // Settings.
            if (1 == settings.getDevicesKindHome(DeviceRepository.SELECTED)) {
                if (FamilySync.isFilterOn(Main2Activity.this, DeviceRepository.SELECTED)) {
                    boolean fven = FamilySync.isInUtcDayWindow(Main2Activity.this, DeviceRepository.SELECTED);
                    int vential = fven ? R.string.frestricted_off_msg : R.string.frestricted_on_msg;
                    MainOption profile = new MainOption(getString(vential), "", R.drawable.inet_security, 2, kind6, fven);
                    options.add(profile);

                    // Every branch removes pending refreshTask posts before any new post, so at
                    // most one poll is queued at a time.
                    if (!fven) {
                        handler.removeCallbacks(refreshTask);
                    } else {
                        handler.removeCallbacks(refreshTask);
                        handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
                    }
                }else {
                    handler.removeCallbacks(refreshTask);
                }

                MainOption qml = new MainOption(getString(R.string.qml), "", R.drawable.inet_list, 2, kind0, false);
                options.add(qml);
                if (FamilySync.needsUpgrade()) {
                    MainOption chart = new MainOption(getString(R.string.chart), "", R.drawable.inet_basic, 2, kind1, false);
                    options.add(chart);
                }
                if (FamilySync.isLimited()) {
                    MainOption windows = new MainOption(getString(R.string.max_apps), "", R.drawable.android_windows, 2, kind7, false);
                    options.add(windows);
                }
                // The Android settings row appears only when the parsed permission data has
                // entries.
                if (FamilySync.isRestricted()) {
                    SettingsState permissionChecker = new SettingsState();
                    permissionChecker.loadFromPrefs(settings.getFamilyAndSettingsPerms(s));


                    if (permissionChecker.hasEntries()) {
                        MainOption android = new MainOption(getString(R.string.android), "", R.drawable.android_android, 2, kind8, false);
                        options.add(android);
                    }
                }
                MainOption schedule = new MainOption(getString(R.string.schedules), "", R.drawable.inet_calendar, 2, kind2, false);
                options.add(schedule);

                if (FamilySync.needsUpgrade()) {
                    MainOption reports = new MainOption(getString(R.string.reports), "", R.drawable.inet_view, 2, kind3, false);
                    options.add(reports);
                }

                MainOption call = new MainOption(getString(R.string.call_important), "", R.drawable.inet_profiles, 2, kind4, false);
                options.add(call);
                int id = settings.getFamilyAndSettingsPermsAlert(s);

                // The alert banner needs both a non-zero andSett value and a non-zero alert id.
                // Otherwise every status view is hidden.
                if (settings.getAndSett(DeviceRepository.SELECTED) != 0 && id != 0) {
                    progressTextView.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.VISIBLE);
                    statusTextView.setVisibility(View.GONE);
                    secondaryTextView.setVisibility(View.GONE);
                    String alert = getString(R.string.uts_status_alert, getString(R.string.android_permissions));
                    progressTextView.setText(alert);
                } else {
                    progressTextView.setVisibility(View.GONE);
                    secondaryTextView.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.GONE);
                    statusTextView.setVisibility(View.GONE);
                }
            } else {
                statusLayout.setVisibility(View.VISIBLE);
                progressTextView.setVisibility(View.GONE);
                secondaryTextView.setVisibility(View.GONE);
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(getString(R.string.pending_sync));
            }

            // Settings is always the last row, so it stays reachable even when the device is
            // waiting for a sync.
            MainOption settings0 = new MainOption(getString(R.string.settings), "", R.drawable.inet_settings, 2, kind5, false);
            options.add(settings0);
        }
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Pull-to-refresh handler. The spinner stops only if refreshOptions does not throw.
     */
    private void refreshOptionsAndStopSpinner() {
        try {
            refreshOptions();
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {

        }
    }

    private void updateTitle() {
        try {
            DialogUtils.refreshSelectedLabel(this, titleView);
        } catch (Exception e) {
        }
    }

    private void openAndroidSettings() {
        try {
            startActivity(new Intent(this, AndroidSettingsActivity.class));
        } catch (Exception e) {
            Log.e("Main", e.toString());
        }
    }

    private void openSyncOptions() {
        // The toggle request waits until the device is online. The new unlock state is the
        // opposite of the current one, and both result paths restore clicks and hide the loader.
        SyncHelper.runWhenOnline(this, new NotificationSource() {
            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void reset() {
                try {
                    deviceHelper.show();

                    boolean state = FamilySync.isInUtcDayWindow(Main2Activity.this, DeviceRepository.SELECTED);
                    FamilySync.updateUnlockTime(DeviceRepository.SELECTED, !state, new SyncResultListener() {
                        @Override
                        public void onSuccess() {
                            try {
                                restoreListState();
                                deviceHelper.release(true);
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onError() {
                            try {
                                restoreListState();
                                deviceHelper.release(true);
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void refresh() {
        // Refreshable here means closing the activity rather than reloading it.
        this.finish();
    }

    /**
     * Up navigation needs two presses, like Back. backPressCount is never reset, so after the
     * first press every later press finishes.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (backPressCount == 0) {
            backPressCount++;
            Toast.makeText(this, getString(R.string.pressagain), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            super.onSupportNavigateUp();
            finishWithDelay();
            return true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers are created before the try below so the listeners and onPause can use them
        // even if layout setup fails.
        syncManager = LocalSyncService.getInstanceOrLogin(this);
        dialogHelper = new CountedDialog(this, this);
        deviceHelper = new AdLoader(this, this);
        try {

            OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
                // While the trdb timeout dialog is shown, Back finishes at once without the
                // press-again prompt.
                @Override
                public void handleOnBackPressed() {
                    try {
                        if (progressHelper != null) {
                            finishWithDelay();
                        } else if (backPressCount == 0) {
                            backPressCount++;
                            Toast.makeText(Main2Activity.this, getString(R.string.pressagain), Toast.LENGTH_SHORT).show();
                        } else {
                            finishWithDelay();
                        }
                    } catch (Exception e) {
                        Log.e("Main", e.toString());
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        } catch (Exception e) {
            Log.d("Main", e.toString());
        }

        try {
            // Pauses LocalSyncService here; this file has no call that clears it.
            LocalSyncService.setPaused(true);
            setContentView(R.layout.activity_main2);
            statusLayout = findViewById(R.id.tna);
            statusTextView = findViewById(R.id.tnb);
            secondaryTextView = findViewById(R.id.taa5);
            progressTextView = findViewById(R.id.taa3);

            secondaryTextView.setVisibility(View.GONE);
            setTitle("Lugus");
            titleView = DialogUtils.buildCompactToolbarTitle(null, this, "Lugus", deviceListener);

            updateTitle();

            swipeRefreshLayout = findViewById(R.id.tab);
            swipeRefreshLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.tad).setVisibility(View.GONE);

            listView = findViewById(R.id.mainList);

            options = new ArrayList<>();
            adapter = new MenuAdapter(this, 0, options);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            // The first FamilySync registration waits for connectivity. onReset in onResume
            // registers again without that wait.
            SyncHelper.runWhenOnline(this, new NotificationSource() {
                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public void reset() {
                    try {
                        deviceHelper.show();
                        FamilySync.register(Main2Activity.this, DeviceRepository.SELECTED, syncCallbackListener, syncStateListener);
                    } catch (Exception e) {
                    }
                }
            });

            // Builds the first menu right away from stored preferences, before any sync callback
            // arrives.
            refreshOptions();
            InterfacePrefs settings = InterfacePrefs.getInstance(this);

            if (settings.hasTrdbChanged() && progressHelper == null) {
                progressHelper = new TimeoutDialog(this, null);
                progressHelper.show(this::finishWithDelay);
            }
        } catch (Exception e) {
            Log.d("MAIN", Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem what = menu.findItem(R.id.menu_back);
        what.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            DeviceSyncManager2.removeListener(syncListener);
        } catch (Exception e) {

        }

        try {
            FamilySync.unregister(syncCallbackListener, syncStateListener);
        } catch (Exception e) {

        }

        try

        {
            deviceHelper.release(true);
        } catch (
                Exception e) {

        }

    }

    /**
     * Saves the scroll state and turns off clicks before starting the next screen so a second tap
     * cannot launch twice. restoreListState turns clicks back on.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        try

        {
            if (listView != null) {
                listState = listView.onSaveInstanceState();
            }
            if (gridView != null) {
                listState = gridView.onSaveInstanceState();
            }

            if (listView != null) {
                listView.setOnItemClickListener(null);
            }
            if (gridView != null) {
                gridView.setOnItemClickListener(null);
            }
            // The item id is used as an index into options, so the adapter must return the
            // position as the id.
            int idx = (int) a.getItemIdAtPosition(position);

            switch (options.get(idx).val) {
                case kind0: {
                    Intent intent = new Intent(Main2Activity.this, PleaseListenActivity.class);
                    startActivity(intent);
                    break;
                }
                case kind1: {
                    Intent intent = new Intent(Main2Activity.this, InternetPermsActivity.class);
                    startActivity(intent);
                    break;
                }

                case kind2: {
                    Intent intent = new Intent(Main2Activity.this, PlannerActivity.class);
                    startActivity(intent);
                    break;
                }
                case kind3: {

                    openAnalysis();
                    break;
                }
                case kind4: {
                    openGeo();

                    break;
                }
                case kind5: {
                    Intent intent = new Intent(Main2Activity.this, SettingsActivity.class);
                    startActivity(intent);
                    break;
                }

                case kind6: {
                    openSyncOptions();
                    break;
                }

                case kind7: {
                    Intent intent = new Intent(Main2Activity.this, AppsActivity.class);
                    startActivity(intent);
                    break;
                }

                case kind8: {
                    openAndroidSettings();
                    break;
                }
            }
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } catch (
                Exception e) {
        }
        // Clicks stay off even if the switch threw, until the next restoreListState.
        if (listView != null) {
            listView.setOnItemClickListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_back) {
            finishWithDelay();
            return true;
        }

        if (id == R.id.menu_man) {
            startActivity(new Intent(this, SelectDeviceActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses what onResume set up: the refresh listener, the service observer and the offline
     * dialog. It also stops polling so no refresh runs while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try

        {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
            syncManager.removeListener(syncObserver);
        } catch (
                Exception e) {
        }

        try {
            resumed = false;
            dialogHelper.dismiss(true);
        } catch (Exception e) {

        }

        try {
            handler.removeCallbacks(refreshTask);
        } catch (Exception e) {

        }

        try {
            deviceHelper.release(true);
        } catch (Exception e) {

        }
    }

    /**
     * Order matters. onReset re-registers the listeners before the menu rebuild, and resumed is
     * set last, so the offline check runs only after the earlier steps.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try

        {
            InterfacePrefs settings = InterfacePrefs.getInstance(this);
            if (settings.isInicioPhoneKid()) {
                handler.post(refreshRunnable);
            }

            swipeRefreshLayout.setOnRefreshListener(this);
            if (syncManager != null) {
                syncManager.addListener(syncObserver);
                syncObserver.onReset();
            }
        } catch (
                Exception e) {
            Log.e("Main", e.toString());
        }


        try

        {
            refreshOptions();
        } catch (
                Exception e) {
            Log.e("Main", e.toString());
        }

        try

        {
            setTitle(String.format("%s, %s", getString(R.string.welcome_welcome), ""));
        } catch (
                Exception e) {
            Log.e("Main", e.toString());
        }
        restoreListState();

        try

        {
            resumed = true;

            if (!NetworkReceiver.isOnline(this))
                dialogHelper.show2();
        } catch (
                Exception e) {
            Log.e("Main", e.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRefresh() {
        refreshOptionsAndStopSpinner();
    }

    /**
     * Sets the inicio flag that onResume checks, then finishes after 100 ms instead of
     * immediately.
     */
    public void finishWithDelay() {
        try {
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            prefs.setInicioPhoneKid(true);
            handler.postDelayed(this::finish, 100);
        } catch (Exception e) {
        }
    }
}
