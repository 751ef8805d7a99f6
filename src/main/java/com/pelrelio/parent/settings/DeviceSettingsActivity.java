/*
 * Settings screen for the selected device, shown as a list of options whose click handler starts
 * one of several flows: reset history or location, export or import the device's filter data as an
 * .esc file, add a device by QR or typed code, unlink, or edit the device code. Most flows pass a
 * NotificationSource to SyncHelper.runWhenOnline and do their work in its reset method. Export
 * snapshots the device's stores into a DataFamily, keeps its JSON in InterfacePrefs, asks for a
 * file name and writes the file when the save picker returns. Import reads such a file into the
 * family field and uploads it.
 */
package com.pelrelio.parent.settings;

import adapters.OptionsAdapter;
import app.attrs.AppConfig;
import app.attrs.InterfacePrefs;
import app.common.AdLoader;
import app.common.ByteCipher;
import app.common.CallbackListener;
import app.common.ChoiceDialog;
import app.common.CountedDialog;
import app.common.DialogSerial;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;
import app.common.StatusNotifier;
import app.dialogs.BlockedUrlStore;
import picker.ConfirmDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.parent.R;
import com.pelrelio.parent.internetperms.MarkersItem;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.DeviceCache;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.FilterSyncManager;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.SyncResultListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements three callbacks: onRefresh for the swipe gesture, onItemClick for the options list,
 * and refresh, which simply closes the screen.
 */
public class DeviceSettingsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Refreshable {
    // listas
    private ArrayList<AdvancedOptions> options;
    private final DeviceRepository deviceStore = null;
    /**
     * Last imported DataFamily. Only importFromUri assigns it, and the import branch of
     * onActivityResult uploads it right after a successful read.
     */
    private DataFamily family;
    /**
     * Toolbar title view returned by DialogUtils.buildToolbarTitleBar in onCreate; dismissLoading
     * passes it to refreshSelectedLabel whenever data has changed.
     */
    private TextView loadingDialog;
    /**
     * Shared progress indicator. It is created only after setContentView in onCreate, so anything
     * reaching it earlier gets null and is absorbed by the caller's try block.
     */
    private AdLoader progressHelper = null;
    private ListView optionsList;
    private OptionsAdapter optionsAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Obtained in onCreate; when it is null the activity finishes at once without building its
     * layout or listeners.
     */
    private LocalSyncService syncManager = null;
    /**
     * Overlay for the offline state: syncListener and onResume show it with show2, and
     * syncListener and onPause dismiss it.
     */
    private CountedDialog lockManager = null;
    /**
     * Code of the device being added. handleScannedPhone sets it, and registerNewDevice,
     * connectDevice and retryRunnable read it.
     */
    private String devicePhone = "";
    private boolean active = false;
    /**
     * First of the two listeners passed to FamilySync.register. Start, cancel and load all release
     * the progress indicator and only an update shows it; a load rebuilds the option list before
     * it refreshes the toolbar label.
     */
    SyncListener syncCallback = new SyncListener() {
        @Override
        public void onStart() {
            try {
                getProgressHelper(DeviceSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            try {
                buildOptionList();
                onSyncComplete(DeviceSettingsActivity.this);
            } catch (Exception ignored) {
            }
            // Kept in its own try so the progress indicator is still released when rebuilding the
            // list or refreshing the label throws.
            try {
                getProgressHelper(DeviceSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                getProgressHelper(DeviceSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                getProgressHelper(DeviceSettingsActivity.this).show();
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Second listener given to FamilySync.register. Its progress handling matches syncCallback,
     * but a load refreshes the label first, rebuilds the list, and then closes the screen when
     * InterfacePrefs reports hasTrdbChanged.
     */
    SyncListener syncCallbackAlt = new SyncListener() {
        @Override
        public void onStart() {
            try {
                getProgressHelper(DeviceSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            try {
                onSyncComplete(DeviceSettingsActivity.this);
                buildOptionList();
                if (InterfacePrefs.getInstance(DeviceSettingsActivity.this).hasTrdbChanged())
                    finish();
            } catch (Exception ignored) {
            }
            try {
                getProgressHelper(DeviceSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                getProgressHelper(DeviceSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                getProgressHelper(DeviceSettingsActivity.this).show();
            } catch (Exception ignored) {
            }
        }
    };
    // GENERAL
    private StatusNotifier statusNotifier = null;
    public int pendingAction = 0;
    /**
     * Listener on syncManager, added in onCreate and onResume and removed in onPause and
     * onDestroy. It reacts to connectivity changes, sync prompts and resets of the local data.
     */
    SyncListener2 syncListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean isOnline) {
            try {
                // While resumed, offline shows the lock overlay and online dismisses it; when
                // paused, or before lockManager exists, the change is ignored.
                if (lockManager != null && active) {
                    if (!isOnline)
                        lockManager.show2();
                    else
                        lockManager.dismiss(true);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(DeviceSettingsActivity.this, syncManager);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onReset() {
            try {
                // On reset: refresh the label, clear the cached data of the selected device,
                // register both family listeners again so fresh data is loaded, and rebuild the
                // list.
                onSyncComplete(DeviceSettingsActivity.this);
                DeviceCache cache = new DeviceCache(DeviceSettingsActivity.this, DeviceRepository.SELECTED);
                cache.clear(DeviceSettingsActivity.this);
                FamilySync.register(DeviceSettingsActivity.this, DeviceRepository.SELECTED, syncCallback, syncCallbackAlt);
                buildOptionList();
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Export listener used when the filter kind is 1. On load it builds a DataFamily snapshot of
     * the selected device from BlockedUrlStore slots 0 to 5, stores its JSON for exportDataTo, and
     * then asks for a file name.
     */
    private final SyncListener dataSyncCallback = new SyncListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onLoaded() {
            try {
                // Skips all work when the screen is closing, because the last step opens a dialog.
                if (!isFinishing()) {
                    InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(DeviceSettingsActivity.this);
                    // Detaches this listener and noOpCallback from FamilySync before reading. This
                    // is the same pair that the export action registered.
                    FamilySync.removeListeners(getDeviceStoreListener(DeviceSettingsActivity.this), noOpCallback);
                    // Obtenemos las urls guardadas como string
                    BlockedUrlStore blockedUrlStorageBlocked = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 0);
                    BlockedUrlStore blockedUrlStorageFull = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 1);
                    BlockedUrlStore blockedUrlStorageTimeTable = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 2);
                    BlockedUrlStore blockedUrlStorageAllowUninstall = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 3);
                    BlockedUrlStore blockedUrlStorageAllowFull = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 4);
                    BlockedUrlStore blockedUrlStorageProgram = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 5);
                    ArrayList<String> blockedTraffic = blockedUrlStorageBlocked.getItems();
                    ArrayList<String> blockedFull = blockedUrlStorageFull.getItems();
                    ArrayList<String> blockedTimeTable = blockedUrlStorageTimeTable.getItems();
                    ArrayList<String> allowedUninstall = blockedUrlStorageAllowUninstall.getItems();
                    ArrayList<String> allowedFull = blockedUrlStorageAllowFull.getItems();
                    ArrayList<MarkersItem> markers = blockedUrlStorageProgram.getMarkers();
                    // PlannerGrid supplies the timetable lines, and InterfacePrefs supplies the
                    // packages string and the history for the same device.
                    PlannerGrid timeTableGrid = new PlannerGrid(DeviceSettingsActivity.this, DeviceRepository.SELECTED);
                    String themeString = interfacePrefs.getFamilyPackages(DeviceRepository.SELECTED);
                    DataFamily family = new DataFamily(allowedFull, blockedTraffic, blockedFull, blockedTimeTable, allowedUninstall, markers, interfacePrefs.getFamilyHistory(DeviceRepository.SELECTED), timeTableGrid.getLines(), themeString);
                    // Only fields marked with @Expose are written, so a DataFamily field without
                    // that annotation is left out of the JSON; importFromUri parses with the same
                    // setting.
                    Gson json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    String codeString = json.toJson(family);
                    // Stored per device; exportDataTo reads it back with getFamilyJson once the
                    // user has picked the target file.
                    interfacePrefs.setFamilyJson(DeviceRepository.SELECTED, codeString);
                    // Continues the export by asking for a file name; showNameDialog moves itself
                    // onto the UI thread.
                    onNameRequest(DeviceSettingsActivity.this);
                }
            } catch (Exception ex) {
                Log.e("AdvancedMainActivity", ex.toString());
            }
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onCanceled() {
        }
    };
    /**
     * Empty listener that fills the second slot of FamilySync.register and removeListeners next to
     * dataSyncCallback.
     */
    private final SyncListener noOpCallback = new SyncListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onLoaded() {
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onCanceled() {
        }
    };
    /**
     * Export listener for any filter kind other than 1, driven by FilterSyncManager. It builds the
     * same snapshot as dataSyncCallback but reads BlockedUrlStore slots 6 to 11, and it stops the
     * filter sync before reading.
     */
    private final SyncListener backupSyncCallback = new SyncListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onLoaded() {
            try {
                if (!isFinishing()) {
                    InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(DeviceSettingsActivity.this);
                    FilterSyncManager.stopFilterSync(getBackupCallback(DeviceSettingsActivity.this));
                    // Obtenemos las urls guardadas como string
                    BlockedUrlStore blockedUrlStorageBlocked = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 6);
                    BlockedUrlStore blockedUrlStorageFull = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 7);
                    BlockedUrlStore blockedUrlStorageTimeTable = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 8);
                    BlockedUrlStore blockedUrlStorageAllowUninstall = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 9);
                    BlockedUrlStore blockedUrlStorageAllowFull = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 10);
                    BlockedUrlStore blockedUrlStorageProgram = new BlockedUrlStore(DeviceSettingsActivity.this, DeviceRepository.SELECTED, 11);
                    ArrayList<String> blockedTraffic = blockedUrlStorageBlocked.getItems();
                    ArrayList<String> blockedFull = blockedUrlStorageFull.getItems();
                    ArrayList<String> blockedTimeTable = blockedUrlStorageTimeTable.getItems();
                    ArrayList<String> allowedUninstall = blockedUrlStorageAllowUninstall.getItems();
                    ArrayList<String> allowedFull = blockedUrlStorageAllowFull.getItems();
                    ArrayList<MarkersItem> markers = blockedUrlStorageProgram.getMarkers();
                    PlannerGrid timeTableGrid = new PlannerGrid(DeviceSettingsActivity.this, DeviceRepository.SELECTED);
                    String themeString = interfacePrefs.getFamilyPackages(DeviceRepository.SELECTED);
                    DataFamily family = new DataFamily(allowedFull, blockedTraffic, blockedFull, blockedTimeTable, allowedUninstall, markers, interfacePrefs.getFamilyHistory(DeviceRepository.SELECTED), timeTableGrid.getLines(), themeString);
                    Gson json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    String codeString = json.toJson(family);
                    interfacePrefs.setFamilyJson(DeviceRepository.SELECTED, codeString);
                    onNameRequest(DeviceSettingsActivity.this);
                }
            } catch (Exception ex) {
                Log.e("AdvancedMainActivity", ex.toString());
            }
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onCanceled() {
        }
    };
    // DIALOGS
    DialogUtils.ActionListener dialogCallback = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
        }

        // Toolbar action: opens ConfirmDialog only when it reports more than one phone.
        @Override
        public void onActionClick() {
            try {
                ConfirmDialog dialog = new ConfirmDialog(DeviceSettingsActivity.this);
                if (dialog.hasMultiplePhones())
                    dialog.show();
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Action codes stored in each AdvancedOptions. The six values 0 to 5 used as case labels in
     * onItemClick must stay distinct compile-time constants. typeDelete and typeUnlink reuse the
     * values 0 and 1 of typeSync and typeReset.
     */
    private final int typeDelete = 0;
    private final int typeUnlink = 1;
    private final int typeSync = 0;
    private final int typeReset = 1;
    private final int typeSettings = 2;
    private final int typeAbout = 3;
    private final int typeShare = 4;
    private final int typeLogout = 5;
    /**
     * Created on the thread that builds the activity. The retry poll and finishRunnable are posted
     * here, including from UnlinkResultCallback.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires. The result code picks the path: RESULT_OK reads the
     * scanned code, 100 opens manual code entry, and any other code goes to the empty
     * onFileNotSelected.
     */
    ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    Intent data = result.getData();
                    handleImportResult(DeviceSettingsActivity.this, data);
                    break;
                case 100:
                    startPhoneImport(DeviceSettingsActivity.this);
                    break;
                default:
                    onDocumentCancelled(DeviceSettingsActivity.this);
                    break;
            }
        }
    });
    /**
     * Counts link checks that found the device. Only retryRunnable raises it, and nothing in this
     * class lowers it.
     */
    private int retryCount = 0;
    /**
     * Polls once a second until devicePhone appears in DeviceRepository, then selects it, marks
     * the main screen for refresh and hides progress. Example: with the first check posted at t=0
     * for 1 s and the device stored at about 2.5 s, the checks at 1 s and 2 s repost themselves
     * and the check at 3 s selects the device.
     */
    private final Runnable retryRunnable = new Runnable() {
        public void run() {
            try {
                DeviceRepository repository = new DeviceRepository(DeviceSettingsActivity.this);
                if (!repository.exists(devicePhone)) {
                    // Polling stops once the activity is finishing; nothing in this class removes
                    // the runnable from mainHandler.
                    if (!isFinishing())
                        getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                } else {
                    repository.selectDevice(devicePhone);
                    FamilySync.updateAge(devicePhone, 2);
                    InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(DeviceSettingsActivity.this);
                    interfacePrefs.setNeedRefreshMain(true);
                    hideProgress(DeviceSettingsActivity.this);
                    // The confirm dialog appears only for the first device found during this
                    // activity's life, because retryCount moves from 0 to 1 here.
                    if (getRetryCount(DeviceSettingsActivity.this) == 0) {
                        setRetryCount(DeviceSettingsActivity.this, getRetryCount(DeviceSettingsActivity.this) + 1);
                        ConfirmDialog dialog = new ConfirmDialog(DeviceSettingsActivity.this);
                        if (dialog.hasMultiplePhones())
                            dialog.show();
                    }
                }
            } catch (Exception ex) {
                Log.d("AdvancedMainActivity", ex.toString());
            }
        }
    };

    /**
     * Closes this activity and the activities below it in the task with finishAffinity. onResume
     * and UnlinkResultCallback post it rather than call it directly.
     */
    private final Runnable finishRunnable = new Runnable() {
        public void run() {
            try {
                finishAffinity();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Package-level accessors through which inner classes, UnlinkSyncCallback and
     * UnlinkResultCallback reach private fields and methods; each one only forwards.
     */
    static AdLoader getProgressHelper(DeviceSettingsActivity activity) {
        return activity.progressHelper;
    }

    /**
     * Forwards to dismissLoading, which refreshes the toolbar label.
     */
    static void onSyncComplete(DeviceSettingsActivity activity) {
        activity.dismissLoading();
    }

    static SyncListener getDeviceStoreListener(DeviceSettingsActivity activity) {
        return activity.dataSyncCallback;
    }

    static SyncListener getBackupCallback(DeviceSettingsActivity activity) {
        return activity.backupSyncCallback;
    }

    /**
     * Forwards to showNameDialog, the step of the export that asks for the file name.
     */
    static void onNameRequest(DeviceSettingsActivity activity) {
        activity.showNameDialog();
    }

    static void hideProgress(DeviceSettingsActivity activity) {
        activity.hideProgress();
    }

    /**
     * UnlinkResultCallback posts finishRunnable through this handler.
     */
    static Handler getMainHandler(DeviceSettingsActivity activity) {
        return activity.mainHandler;
    }

    static Runnable getRetryRunnable(DeviceSettingsActivity activity) {
        return activity.retryRunnable;
    }

    static Runnable getFinishRunnable(DeviceSettingsActivity activity) {
        return activity.finishRunnable;
    }

    static int getRetryCount(DeviceSettingsActivity activity) {
        return activity.retryCount;
    }

    static void setRetryCount(DeviceSettingsActivity activity, int retryCount) {
        activity.retryCount = retryCount;
    }

    /**
     * These three forward scanLauncher results to the matching instance handlers.
     */
    static void handleImportResult(DeviceSettingsActivity activity, Intent intent) {
        activity.handleScanIntent(intent);
    }

    static void startPhoneImport(DeviceSettingsActivity activity) {
        activity.requestManualCode();
    }

    static void onDocumentCancelled(DeviceSettingsActivity activity) {
        activity.onFileNotSelected();
    }

    /**
     * Forwards to launchCreateDocument, which adds the .esc suffix and opens the save picker.
     */
    static void exportFileTo(DeviceSettingsActivity activity, Uri initialUri, String filename) {
        activity.launchCreateDocument(initialUri, filename);
    }

    static SwipeRefreshLayout getRefreshLayout(DeviceSettingsActivity activity) {
        return activity.refreshLayout;
    }

    static void reconnectDevice(DeviceSettingsActivity activity) {
        activity.connectDevice();
    }

    /**
     * UnlinkResultCallback calls this to refresh the list after an unlink reply.
     */
    static void runRefreshDevices(DeviceSettingsActivity activity) {
        activity.refreshDevices();
    }

    static void onResetRequested(DeviceSettingsActivity activity) {
        activity.showResetOptionsDialog();
    }

    static void onScanRequested(DeviceSettingsActivity activity) {
        activity.requestScan();
    }

    static void onUnlinkRequested(DeviceSettingsActivity activity) {
        activity.startUnlink();
    }

    /**
     * Returns true when any non-null entry is checked; null slots are skipped, so
     * showResetOptionsDialog can leave slots empty. Example: [null, unchecked location, null]
     * gives false and keeps Accept disabled.
     */
    private boolean hasCheckedView(CheckedTextView[] c) {
        for (CheckedTextView checkedTextView : c) {
            if (checkedTextView != null && checkedTextView.isChecked())
                return true;
        }
        return false;
    }

    /**
     * Refreshable hook: closes the screen instead of rebuilding it.
     */
    @Override
    public void refresh() {
        finish();
    }

    /**
     * Rebuilds options and a new adapter from scratch on each call. When getDevicesKindHome for
     * the selected device returns 1, the list has six entries; otherwise it has only the last two.
     * The action code, not the position, decides what a tap does.
     */
    public void buildOptionList() {
        try {
            InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(DeviceSettingsActivity.this);
            // options must already exist. onCreate creates it before the first call, and a null
            // list only produces a log entry here.
            options.clear();
            if (1 == interfacePrefs.getDevicesKindHome(DeviceRepository.SELECTED)) {
                options.add(new AdvancedOptions(getString(R.string.advanced_unlink), R.drawable.ic_title_link, 2, typeLogout));
                options.add(new AdvancedOptions(getString(R.string.advanced_export), R.drawable.ic_ui_export, 2, typeSync));
                options.add(new AdvancedOptions(getString(R.string.advanced_sync_devs), R.drawable.ic_ui_reset, 2, typeSettings));
                options.add(new AdvancedOptions(getString(R.string.advanced_import), R.drawable.ic_ui_import, 2, typeReset));
            }
            options.add(new AdvancedOptions(getString(R.string.global_sync_settings, AppConfig.getAppLabel(this)), R.drawable.ic_title_settings, 2, typeAbout));
            options.add(new AdvancedOptions(getString(R.string.global_import_settings, AppConfig.getAppLabel(this)), R.drawable.ic_ui_share, 2, typeShare));

            optionsAdapter = new OptionsAdapter(DeviceSettingsActivity.this, options);
            optionsList.setAdapter(optionsAdapter);
            optionsList.setOnItemClickListener(DeviceSettingsActivity.this);
        } catch (Exception ex) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(ex));
        }
    }

    /**
     * Handles a code from the scanner or from manual entry. Invalid codes are ignored. A valid
     * code is stored in devicePhone and registered only when no stored device has the same
     * snumber, ignoring case. Example: scanning abc12 while ABC12 is stored sets allowNew to
     * false, and nothing is sent.
     */
    private void handleScannedPhone(String contents) {
        if (AppConfig.isValidCode(this, contents)) {
            // devicePhone is updated even when the code turns out to be a duplicate.
            devicePhone = contents;
            boolean allowNew = true;
            DeviceRepository repository = new DeviceRepository(DeviceSettingsActivity.this);
            ArrayList<PhoneData> registeredDevices = repository.getList();
            Iterator<PhoneData> registeredIterator = registeredDevices.iterator();
            while (registeredIterator.hasNext()) {
                PhoneData phoneData = registeredIterator.next();
                // The loop keeps going after a match; one match is enough to clear the flag.
                if (phoneData.snumber.equalsIgnoreCase(devicePhone)) {
                    allowNew = false;
                }
            }
            if (allowNew) {
                registerNewDevice();
            }
        }
    }

    /**
     * Asks CloudFunctions.checkDeviceHome about devicePhone for the signed-in account and reacts
     * to each outcome. Error, success, limit and blocked hide progress, show a message and start
     * retryRunnable. Already linked, denied and expired go on to connectDevice. Each branch does
     * nothing once the activity is finishing.
     */
    private void registerNewDevice() {
        // Progress stays visible until one of the callbacks hides it.
        showLoading();
        InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(DeviceSettingsActivity.this);
        try {
            CloudFunctions.checkDeviceHome(DeviceSettingsActivity.this, interfacePrefs.getAccountName(), devicePhone, new CloudFunctions.DeviceHomeCallback() {
                @Override
                public void onError() {
                    try {
                        if (!isFinishing()) {
                            // runOnUiThread runs the block at once when already on the UI thread
                            // and posts it otherwise, so the thread the callback comes on does not
                            // matter.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        hideProgress(DeviceSettingsActivity.this);
                                        statusNotifier.show(getResources().getString(R.string.device_error_connect, AppConfig.getAppLabel(DeviceSettingsActivity.this)));
                                        // Even after an error the poll starts, so the screen still
                                        // selects the device if it later shows up in
                                        // DeviceRepository.
                                        getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                }

                @Override
                public void onSuccess() {
                    try {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        hideProgress(DeviceSettingsActivity.this);
                                        statusNotifier.show(getResources().getString(R.string.home_scan_only));
                                        getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                }

                @Override
                public void onLimit() {
                    try {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        hideProgress(DeviceSettingsActivity.this);
                                        statusNotifier.show(getResources().getString(R.string.device_error_connect, AppConfig.getAppLabel(DeviceSettingsActivity.this)));
                                        getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                }

                @Override
                public void onAlreadyLinked() {
                    try {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // Already linked, denied and expired all switch to the
                                        // link path in connectDevice with the same devicePhone.
                                        reconnectDevice(DeviceSettingsActivity.this);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                }

                @Override
                public void onDenied() {
                    try {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        reconnectDevice(DeviceSettingsActivity.this);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                }

                @Override
                public void onExpired() {
                    try {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        reconnectDevice(DeviceSettingsActivity.this);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                }

                @Override
                public void onBlocked() {
                    try {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        hideProgress(DeviceSettingsActivity.this);
                                        statusNotifier.show(getResources().getString(R.string.family_blocked));
                                        getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.d("AdvancedMainActivity", ex.toString());
        }
    }

    /**
     * Opens the system save dialog for an .esc file; the result comes back to onActivityResult
     * with request code 1. Example: kids becomes kids.esc, kids.esc is kept, and an empty name
     * becomes .esc.
     */
    private void launchCreateDocument(Uri initialUri, String filename) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Create a file with the requested MIME type.
        intent.setType("application/octet-stream");
        // The check is case-sensitive, so kids.ESC gets a second suffix and becomes kids.ESC.esc.
        if (!filename.endsWith(".esc"))
            filename += ".esc";
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker when it loads.
        if (initialUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        // Uses startActivityForResult with code 1 rather than scanLauncher; the export branch of
        // onActivityResult depends on that code.
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the import success or failure text. On success a second button appears and Accept also
     * starts a new export with an empty name; on failure Accept only closes the dialog.
     */
    private void showFileResultDialog(boolean success) {
        Dialog dialog = new Dialog(DeviceSettingsActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_help_simple);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        TextView messageText = dialog.findViewById(R.id.message);
        String messageTxt;
        if (success)
            messageTxt = getString(R.string.import_success);
        else
            messageTxt = getString(R.string.import_fail);
        messageText.setText(messageTxt);
        ImageButton mAcceptButton = dialog.findViewById(R.id.confirm);
        ImageButton mCopyButton = dialog.findViewById(R.id.cancel);
        // The second button only closes the dialog and is hidden on failure.
        mCopyButton.setVisibility(success ? View.VISIBLE : View.GONE);
        DrawableCompat.setTint(mAcceptButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
        DrawableCompat.setTint(mCopyButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
                if (success) {
                    // An empty name reaches launchCreateDocument and becomes .esc.
                    exportFileTo(DeviceSettingsActivity.this, null, "");
                }
            }
        });
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                try {
                    dlg.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Swipe-to-refresh and unlink replies end up here. isReady stops the spinner and returns
     * false. reset also releases progress and rebuilds the list. Both first move to the UI thread
     * and skip the work once the screen is finishing.
     */
    private void refreshDevices() {
        SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
            public boolean isReady() {
                try {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    getRefreshLayout(DeviceSettingsActivity.this).setRefreshing(false);
                                } catch (Exception ex) {
                                    Log.e("AdvancedMainActivity", ex.toString());
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("AdvancedMainActivity", ex.toString());
                }
                return false;
            }

            public boolean isHandled(int seed) {
                return com.pelrelio.sync.ItemFilter.accepts(this, seed);
            }

            @Override
            public void reset() {
                try {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    getProgressHelper(DeviceSettingsActivity.this).release(true);
                                    getRefreshLayout(DeviceSettingsActivity.this).setRefreshing(false);
                                    buildOptionList();
                                } catch (Exception ex) {
                                    Log.e("AdvancedMainActivity", ex.toString());
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("AdvancedMainActivity", ex.toString());
                }
            }
        });
    }

    /**
     * Confirmation dialog that reuses the input-box layout with the text field hidden. Its Accept
     * button hands the two 0/1 flags to ApplySyncClick, which starts the resets.
     */
    private void buildSyncChoiceDialog(int deleteHistory, int restartGeo) {
        Dialog dialog = new Dialog(DeviceSettingsActivity.this);
        // Disable standard dialog parameters
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } catch (Exception ex) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(ex));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_input_box);
        TextView formTitle = dialog.findViewById(R.id.title);
        formTitle.setText(R.string.setting_applyfilters);
        TextView mMessageText = dialog.findViewById(R.id.message);
        mMessageText.setText(R.string.setting_applyfilters_message);
        EditText mInputEditText = dialog.findViewById(R.id.nameTb);
        mInputEditText.setVisibility(View.GONE);
        ImageButton mAcceptButton = dialog.findViewById(R.id.confirm);
        // The dialog object goes to ApplySyncClick so that ApplySyncCallback can close it after
        // starting the resets; Cancel closes it without starting anything.
        mAcceptButton.setOnClickListener(new ApplySyncClick(DeviceSettingsActivity.this, deleteHistory, restartGeo, dialog));
        ImageButton mCancelButton = dialog.findViewById(R.id.cancel);
        DrawableCompat.setTint(mAcceptButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
        DrawableCompat.setTint(mCancelButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Tells the user the export file was written; its single button closes it.
     */
    private void showSavedDialog() {
        Dialog dialog = new Dialog(DeviceSettingsActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_help_simple);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        TextView messageText = dialog.findViewById(R.id.message);
        String messageTxt = getString(R.string.settings_file_saved);
        messageText.setText(messageTxt);
        ImageButton mCopyButton = dialog.findViewById(R.id.confirm);
        DrawableCompat.setTint(mCopyButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                try {
                    dlg.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Queries the document's DISPLAY_NAME column and returns it, or an empty string when the
     * cursor is null or has no rows; the cursor is closed in finally. An empty result fails
     * isEscFile, so the file is rejected.
     */
    private String readDisplayName(Uri uri) {
        String result = "";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Instance version behind the static hideProgress. Errors, including a progressHelper that
     * does not exist yet, are ignored.
     */
    private void hideProgress() {
        try {
            progressHelper.release(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Case-sensitive suffix test: family.esc passes, while family.ESC and the empty string fail.
     */
    private boolean isEscFile(String nameFile) {
        boolean result = false;
        if (nameFile.endsWith(".esc")) {
            result = true;
        }
        return result;
    }

    /**
     * Accept handler of the unlink dialog. It closes the dialog and passes an UnlinkSyncCallback
     * holding the single-phone flag and the delete checkbox to SyncHelper.runWhenOnline; the
     * checkbox state is only read later, in UnlinkSyncCallback.reset.
     */
    private void confirmUnlink(Dialog dialog, boolean simple, CheckBox mCheckBox, View view) {
        try {
            if (dialog != null)
                dialog.dismiss();
            SyncHelper.runWhenOnline(DeviceSettingsActivity.this,
                    new UnlinkSyncCallback(DeviceSettingsActivity.this, simple, mCheckBox));
        } catch (Exception ignored) {
        }
    }

    /**
     * Links devicePhone through CloudFunctions.linkDevice when DeviceRepository does not have it
     * yet, and only selects it when it does. Success and already-linked show a message and start
     * the retry poll, which selects the device once it is stored. An invalid code starts the poll
     * without hiding progress. An error only hides progress.
     */
    private void connectDevice() {
        DeviceRepository deviceRepository = new DeviceRepository(this);
        // Device is not linked
        if (!deviceRepository.exists(devicePhone)) {
            showLoading();
            SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
                // isReady hides the progress shown just above and returns false.
                public boolean isReady() {
                    try {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        hideProgress(DeviceSettingsActivity.this);
                                    } catch (Exception ex) {
                                        Log.e("AdvancedMainActivity", ex.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("AdvancedMainActivity", ex.toString());
                    }
                    return false;
                }

                public boolean isHandled(int seed) {
                    return com.pelrelio.sync.ItemFilter.accepts(this, seed);
                }

                @Override
                public void reset() {
                    CloudFunctions.linkDevice(DeviceSettingsActivity.this, devicePhone, new CloudFunctions.DeviceLinkCallback() {
                        @Override
                        public void onError() {
                            try {
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                hideProgress(DeviceSettingsActivity.this);
                                            } catch (Exception ex) {
                                                Log.e("AdvancedMainActivity", ex.toString());
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("AdvancedMainActivity", ex.toString());
                            }
                        }

                        @Override
                        public void onSuccess() {
                            try {
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                hideProgress(DeviceSettingsActivity.this);
                                                statusNotifier.show(getResources().getString(R.string.home_scan_only));
                                                getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                                            } catch (Exception ex) {
                                                Log.e("AdvancedMainActivity", ex.toString());
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("AdvancedMainActivity", ex.toString());
                            }
                        }

                        @Override
                        public void onAlreadyLinked() {
                            try {
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                hideProgress(DeviceSettingsActivity.this);
                                                statusNotifier.show(getResources().getString(R.string.device_error_connect, AppConfig.getAppLabel(DeviceSettingsActivity.this)));
                                                getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                                            } catch (Exception ex) {
                                                Log.e("AdvancedMainActivity", ex.toString());
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("AdvancedMainActivity", ex.toString());
                            }
                        }

                        @Override
                        public void onInvalidCode() {
                            try {
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // An invalid code still starts the poll, and the
                                                // progress indicator is left as it is.
                                                getMainHandler(DeviceSettingsActivity.this).postDelayed(getRetryRunnable(DeviceSettingsActivity.this), 1000L);
                                            } catch (Exception ex) {
                                                Log.e("AdvancedMainActivity", ex.toString());
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("AdvancedMainActivity", ex.toString());
                            }
                        }
                    });
                }
            });
        } else {
            // Already stored: the device is only selected, with no network call.
            deviceRepository.selectDevice(devicePhone);
        }
    }

    /**
     * Reads an .esc file into the family field and tries two formats in turn. The first is a
     * Java-serialized String holding JSON, as exportDataTo writes when not encrypting. If that
     * attempt throws, the file is reopened and read as hex text for ByteCipher.decryptFromHex.
     * Returns false when the second attempt throws or when either parse yields null.
     */
    private boolean importFromUri(Uri fileUri) {
        boolean result = true;
        ObjectInputStream input = null;
        InputStream strStream = null;
        try {
            // First try with not encrypted data
            strStream = getContentResolver().openInputStream(fileUri);
            // resolveClass rejects every class name except java.lang.String, and resolveProxyClass
            // rejects all proxies, so readObject can only produce a String. Anything else throws
            // and sends the read down the hex path.
            input = new ObjectInputStream(strStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class");
                }
            };
            // cast to correct data
            Gson json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            Type dataFamilyType = new TypeToken<DataFamily>() {
            }.getType();
            // The String read back is parsed by Gson into DataFamily, taking only @Expose fields.
            // A null result fails the import without trying the hex path.
            family = (DataFamily) json.fromJson(input.readObject().toString(), dataFamilyType);
            if (family == null) {
                // imported is null
                result = false;
            }
        } catch (Exception ex) {
            // The first stream is closed before the second open because strStream is reassigned
            // next and would otherwise be left open.
            if (strStream != null) {
                try {
                    strStream.close();
                } catch (IOException ignored) {
                }
            }
            try {
                String keyString = "FILE_KEY_PLACEHOLDER";
                // try with encrypted data
                strStream = getContentResolver().openInputStream(fileUri);
                InputStreamReader isr = new InputStreamReader(strStream, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(isr);
                String line = reader.readLine();
                String encoded = "";
                // Lines are joined with the platform line separator. Example: a file with lines AB
                // and CD becomes AB, the separator, then CD; readLine drops the line endings,
                // including a trailing one.
                while (line != null) {
                    if (!encoded.equals("")) {
                        encoded += System.lineSeparator() + line;
                    } else {
                        encoded = line;
                    }
                    line = reader.readLine();
                }
                // decode back to string in json format
                String codeString;
                // Uses the same key string as exportDataTo.
                codeString = ByteCipher.decryptFromHex(keyString.getBytes(), encoded);
                // read to object
                Gson json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                Type dataFamilyType = new TypeToken<DataFamily>() {
                }.getType();
                family = (DataFamily) json.fromJson(codeString, dataFamilyType);
                if (family == null)
                    result = false;
            } catch (Exception e) {
                // Any exception in the hex path makes the import fail.
                result = false;
            }
        } finally {
            // Just to ensure it's closed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (strStream != null) {
                try {
                    strStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Empty handler for scanner results other than RESULT_OK and 100.
     */
    private void onFileNotSelected() {
    }

    /**
     * Shows DialogSerial for typing a code. An entered code takes the same path as a scanned one,
     * and cancelling does nothing.
     */
    private void requestManualCode() {
        new DialogSerial(this).show(new DialogSerial.SerialCallback() {
            @Override
            public void onSerialEntered(String code) {
                try {
                    handleScannedPhone(code);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    /**
     * Reads the codeqr extra returned by the scan activity; a missing extra is ignored.
     */
    private void handleScanIntent(Intent intent) {
        String stringExtra = intent.getStringExtra("codeqr");
        if (stringExtra != null) {
            handleScannedPhone(stringExtra);
        }
    }

    /**
     * Last step before the save picker. It is wrapped in runOnUiThread so it works from the sync
     * callbacks that call it, whatever their thread. It releases progress and asks for a file
     * name. Accept does nothing until the trimmed name is non-empty. Example: "  kids " becomes
     * kids and then kids.esc.
     */
    private void showNameDialog() {
        try {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            getProgressHelper(DeviceSettingsActivity.this).release(true);
                            Dialog dialog = new Dialog(DeviceSettingsActivity.this);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(true);
                            dialog.setContentView(R.layout.dialog_input_box);
                            TextView formTitle = dialog.findViewById(R.id.title);
                            formTitle.setVisibility(View.GONE);
                            TextView mMessageText = dialog.findViewById(R.id.message);
                            mMessageText.setText(getString(R.string.export_file_name));
                            EditText mInputEditText = dialog.findViewById(R.id.nameTb);
                            ImageButton mAcceptButton = dialog.findViewById(R.id.confirm);
                            mAcceptButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        if (mInputEditText.getText().toString().trim().length() > 0) {
                                            String fileName = mInputEditText.getText().toString().trim();
                                            // The picker result continues in onActivityResult with
                                            // request code 1, which writes the stored JSON.
                                            exportFileTo(DeviceSettingsActivity.this, null, fileName);
                                            dialog.dismiss();
                                        }
                                    } catch (Exception ex) {
                                        try {
                                            if (dialog != null)
                                                dialog.dismiss();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            });
                            ImageButton mCancelButton = dialog.findViewById(R.id.cancel);
                            DrawableCompat.setTint(mAcceptButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
                            DrawableCompat.setTint(mCancelButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
                            mCancelButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        if (dialog != null)
                                            dialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            dialog.show();
                        } catch (Exception ex) {
                            Log.e("AdvancedMainActivity", ex.toString());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("AdvancedMainActivity", ex.toString());
        }
    }

    /**
     * Reset picker with a location check and a history check. checkedViews slot 1 holds the
     * location check, slot 2 holds the history check only when FamilySync.isHistorySupported, and
     * slot 0 stays empty. Accept starts disabled and is enabled only while a listed check is on.
     * Accept then closes this dialog and asks for the PIN; only onClose of the PIN dialog
     * continues.
     */
    private void showResetOptionsDialog() {
        InterfacePrefs.getInstance(this);
        CheckedTextView[] checkedViews = new CheckedTextView[3];
        Dialog dialog = new Dialog(DeviceSettingsActivity.this);
        // Disable standard dialog parameters
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } catch (Exception ex) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(ex));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_reset_options);
        ImageButton mAcceptButton = dialog.findViewById(R.id.confirm);
        LinearLayout firstLayout = dialog.findViewById(R.id.resetGeoRow);
        LinearLayout secondLayout = dialog.findViewById(R.id.resetHistoryRow);
        CheckedTextView geoCheck = dialog.findViewById(R.id.checkResetGeo);
        geoCheck.setText(getString(R.string.reset_geo_label));
        geoCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CheckedTextView does not toggle itself on click, so the handler flips it and
                // then re-evaluates Accept.
                geoCheck.setChecked(!geoCheck.isChecked());
                mAcceptButton.setEnabled(hasCheckedView(checkedViews));
            }
        });
        checkedViews[1] = geoCheck;
        CheckedTextView historyCheck = dialog.findViewById(R.id.checkResetHistory);
        historyCheck.setText(getString(R.string.reset_history_label));
        historyCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                historyCheck.setChecked(!historyCheck.isChecked());
                mAcceptButton.setEnabled(hasCheckedView(checkedViews));
            }
        });
        if (FamilySync.isHistorySupported()) {
            checkedViews[2] = historyCheck;
        } else {
            // A hidden history check cannot be tapped, so it stays unchecked and deleteHistory
            // stays 0.
            historyCheck.setVisibility(View.GONE);
        }
        mAcceptButton.setEnabled(false);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (dialog != null)
                        dialog.dismiss();
                } catch (Exception ignored) {
                }
                new ChoiceDialog(DeviceSettingsActivity.this).showPinDialog(0, new CallbackListener() {
                    @Override
                    public void onSelected(String message) {
                    }

                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onBack() {
                    }

                    @Override
                    public void onClose() {
                        // Builds the 0/1 flags for ApplySyncCallback. Example: with only location
                        // checked, deleteHistory is 0 and restartGeo is 1, so the confirm dialog
                        // opens and only GeoSync.refresh runs.
                        int deleteHistory = 0;
                        if (historyCheck != null && historyCheck.isChecked()) {
                            deleteHistory = 1;
                        }
                        int restartGeo = geoCheck.isChecked() ? 1 : 0;
                        if (deleteHistory != 0 || restartGeo != 0) {
                            buildSyncChoiceDialog(deleteHistory, restartGeo);
                        }
                    }
                });
            }
        });
        ImageButton mCancelButton = dialog.findViewById(R.id.cancel);
        DrawableCompat.setTint(mAcceptButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
        DrawableCompat.setTint(mCancelButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens the system file picker; the chosen file comes back to onActivityResult with request
     * code 2, the import path.
     */
    private void launchOpenDocument(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        if (initialUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        startActivityForResult(intent, 2);
    }

    /**
     * Entry point of the add-device flow, which starts with the scan prompt.
     */
    private void requestScan() {
        showScanPrompt();
    }

    /**
     * Asks for the PIN before unlinking. When the PIN dialog closes, ConfirmDialog decides whether
     * this is a single-phone unlink, which shows the extra delete option.
     */
    private void startUnlink() {
        SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
            public boolean isReady() {
                return false;
            }

            public boolean isHandled(int seed) {
                return com.pelrelio.sync.ItemFilter.accepts(this, seed);
            }

            @Override
            public void reset() {
                new ChoiceDialog(DeviceSettingsActivity.this).showPinDialog(0, new CallbackListener() {
                    @Override
                    public void onSelected(String message) {
                    }

                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onBack() {
                    }

                    @Override
                    public void onClose() {
                        // simple is true when ConfirmDialog does not report multiple phones.
                        boolean simple = !new ConfirmDialog(DeviceSettingsActivity.this).hasMultiplePhones();
                        showUnlinkDialog(simple);
                    }
                });
            }
        });
    }

    /**
     * Writes the JSON saved by the export listeners to the chosen document. When encrypted is set
     * it writes hex text through ByteCipher; otherwise it writes a Java-serialized String. These
     * are the two formats importFromUri accepts. Returns true once everything is closed;
     * FileNotFoundException and IOException return false, and any other exception reaches the
     * caller.
     */
    private boolean exportDataTo(Uri uri, boolean encrypted) {
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream stream = new FileOutputStream(descriptor.getFileDescriptor());
            String codeString = InterfacePrefs.getInstance(this).getFamilyJson(DeviceRepository.SELECTED);
            if (encrypted) {
                String keyString = "FILE_KEY_PLACEHOLDER";
                // Same key string as in importFromUri.
                String encoded = ByteCipher.encryptToHex(keyString.getBytes(), codeString);
                OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
                writer.write(encoded);
                writer.close();
            } else {
                ObjectOutputStream output = new ObjectOutputStream(stream);
                output.writeObject(codeString);
                output.close();
            }
            // stream wraps the descriptor's file descriptor, so the descriptor is closed only
            // after the stream.
            stream.close();
            descriptor.close();
            return true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the bundled capture screen through scanLauncher, whose callback handles the result;
     * errors while launching are ignored.
     */
    private void startQrCapture() {
        try {
            Intent I = new Intent(this, CaptureActivity.class);
            scanLauncher.launch(I);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the shared progress indicator; the call is ignored while progressHelper does not exist
     * yet.
     */
    private void showLoading() {
        try {
            progressHelper.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshes the toolbar label built in onCreate through DialogUtils.refreshSelectedLabel.
     * onSyncComplete and the device-code callbacks call it after data changes.
     */
    private void dismissLoading() {
        try {
            DialogUtils.refreshSelectedLabel(this, loadingDialog);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlink confirmation. The explanatory text and the delete checkbox are shown only for a
     * single-phone unlink, and the checkbox is passed along unread until UnlinkSyncCallback runs.
     */
    public void showUnlinkDialog(boolean simple) {
        try {
            Dialog dialog = new Dialog(DeviceSettingsActivity.this);
            // Disable standard dialog parameters
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } catch (Exception ex) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(ex));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.setting_unlink_dialog);
            TextView textSimpleUnlink = dialog.findViewById(R.id.textSimpleUnlink);
            CheckBox mCheckBox = dialog.findViewById(R.id.checkDelete);
            if (simple) {
                textSimpleUnlink.setVisibility(View.VISIBLE);
                mCheckBox.setVisibility(View.VISIBLE);
            } else {
                textSimpleUnlink.setVisibility(View.GONE);
                mCheckBox.setVisibility(View.GONE);
            }
            ImageButton mAcceptButton = dialog.findViewById(R.id.confirm);
            mAcceptButton.setOnClickListener(view -> confirmUnlink(dialog, simple, mCheckBox, view));
            ImageButton mCancelButton = dialog.findViewById(R.id.cancel);
            DrawableCompat.setTint(mAcceptButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
            DrawableCompat.setTint(mCancelButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Prompt for adding a device; Accept starts the QR capture and then closes the prompt.
     */
    public void showScanPrompt() {
        try {
            final Dialog dialog = new Dialog(DeviceSettingsActivity.this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_input_box);
            TextView formTitle = dialog.findViewById(R.id.title);
            formTitle.setText(R.string.setting_applyfilters);
            TextView mMessageText = dialog.findViewById(R.id.message);
            String messageTxt = getString(R.string.home_devices_add, AppConfig.getAppLabel(DeviceSettingsActivity.this));
            mMessageText.setText(messageTxt);
            EditText mInputEditText = dialog.findViewById(R.id.nameTb);
            mInputEditText.setVisibility(View.GONE);
            ImageButton mAcceptButton = dialog.findViewById(R.id.confirm);
            mAcceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startQrCapture();
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            ImageButton mCancelButton = dialog.findViewById(R.id.cancel);
            DrawableCompat.setTint(mAcceptButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
            DrawableCompat.setTint(mCancelButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Applies the custom exit animation on each call to finish, which back, up and refresh all
     * use.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.translucent_one, R.anim.translucent_two);
    }

    /**
     * Handles the two document pickers started with startActivityForResult; results other than
     * RESULT_OK are ignored. Code 1 is the save picker for export and code 2 is the open picker
     * for import.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The result data contains a URI for the document or directory that
                    // the user selected.
                    if (resultData == null) {
                        break;
                    }
                    try {
                        // Perform operations on the document using its URI.
                        Uri uri = resultData.getData();
                        // The chosen name must end in .esc, or nothing is written and the failure
                        // dialog appears. Example: if the user renames the file to kids.txt in the
                        // picker, isEscFile fails.
                        String name = readDisplayName(uri);
                        if (isEscFile(name)) {
                            // This path writes the encrypted hex form.
                            boolean ok = exportDataTo(uri, true);
                            if (ok) {
                                showSavedDialog();
                            }
                        } else {
                            showFileResultDialog(false);
                        }
                    } catch (Exception ex) {
                        Log.d("AdvancedMainActivity", ex.toString());
                    }
                    break;
                case 2:
                    // Load data
                    try {
                        if (resultData == null) {
                            // A missing result only shows a short toast.
                            Toast.makeText(this, "Fichero null", Toast.LENGTH_SHORT).show();
                        } else {
                            // user selected a file
                            Uri fileUri = resultData.getData();
                            if (fileUri != null) {
                                String name = readDisplayName(fileUri);
                                if (isEscFile(name)) {
                                    // importFromUri fills family. Only a true result uploads it
                                    // for the selected device; a false one shows nothing.
                                    boolean ok = importFromUri(fileUri);
                                    if (ok) {
                                        // Shown before the upload; both upload callbacks release
                                        // it.
                                        progressHelper.show();
                                        // isReady releases progress and returns false. reset also
                                        // releases it and shows the settings_file_reset message on
                                        // the UI thread.
                                        FamilySync.uploadFamily(DeviceSettingsActivity.this, DeviceRepository.SELECTED, family, new NotificationSource() {
                                            @Override
                                            public boolean isReady() {
                                                getProgressHelper(DeviceSettingsActivity.this).release(true);
                                                return false;
                                            }

                                            @Override
                                            public boolean isHandled(int seed) {
                                                return com.pelrelio.sync.ItemFilter.accepts(this, seed);
                                            }

                                            @Override
                                            public void reset() {
                                                try {
                                                    if (!isFinishing()) {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    getProgressHelper(DeviceSettingsActivity.this).release(true);
                                                                    Dialog dialog2 = new Dialog(DeviceSettingsActivity.this);
                                                                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                                                    dialog2.setContentView(R.layout.dialog_help_simple);
                                                                    dialog2.setCanceledOnTouchOutside(true);
                                                                    dialog2.setCancelable(false);
                                                                    TextView messageText = dialog2.findViewById(R.id.message);
                                                                    String messageTxt = getString(R.string.settings_file_reset);
                                                                    messageText.setText((messageTxt));
                                                                    ImageButton mCopyButton = dialog2.findViewById(R.id.confirm);
                                                                    DrawableCompat.setTint(mCopyButton.getDrawable(), ContextCompat.getColor(DeviceSettingsActivity.this, R.color.color_primary_green));
                                                                    mCopyButton.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                            try {
                                                                                dialog2.dismiss();
                                                                            } catch (Exception ignored) {
                                                                            }
                                                                        }
                                                                    });
                                                                    dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                        @Override
                                                                        public void onDismiss(DialogInterface dlg) {
                                                                            try {
                                                                                dlg.dismiss();
                                                                            } catch (Exception ignored) {
                                                                            }
                                                                        }
                                                                    });
                                                                    dialog2.show();
                                                                } catch (Exception ex) {
                                                                    Log.d("AdvancedMainActivity", ex.toString());
                                                                }
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ex) {
                                                    Log.e("AdvancedMainActivity", ex.toString());
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    showFileResultDialog(false);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.d("AdvancedMainActivity", ex.toString());
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the screen in order: back handling, overlay and notifier, and then, only if
     * LocalSyncService is available, the listener, layout, progress indicator, toolbar, list views
     * and an empty options list. A deferred reset shows progress and registers both family
     * listeners, while buildOptionList fills the list from what InterfacePrefs already holds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = LocalSyncService.getInstance(DeviceSettingsActivity.this);
        // Override system back button
        try {
            // Back presses go through finish so that the exit animation plays.
            OnBackPressedCallback callback = new OnBackPressedCallback(
                    true // default to enabled
            ) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        finish();
                    } catch (Exception ex) {
                        Log.e("DSA", ex.toString());
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(DeviceSettingsActivity.this, callback);
        } catch (Exception ex) {
            Log.d("DSA", ex.toString());
        }
        // lockManager and statusNotifier are built before the null check, so they exist even when
        // the screen closes at once.
        lockManager = new CountedDialog(DeviceSettingsActivity.this, DeviceSettingsActivity.this);
        statusNotifier = new StatusNotifier(DeviceSettingsActivity.this);
        if (syncManager == null) {
            finish();
        } else {
            try {
                // Added here and again in onResume; onPause and onDestroy remove it.
                syncManager.addListener(syncListener);
                setContentView(R.layout.option_layout);
                progressHelper = new AdLoader(DeviceSettingsActivity.this, DeviceSettingsActivity.this);
                // loadingDialog is the title view returned here, and dismissLoading refreshes it
                // right after.
                loadingDialog = DialogUtils.buildToolbarTitleBar(null, DeviceSettingsActivity.this, getString(R.string.advanced_text, AppConfig.getAppLabel(DeviceSettingsActivity.this)), dialogCallback);
                dismissLoading();
                optionsList = findViewById(R.id.listViewSimple);
                refreshLayout = findViewById(R.id.swipeRefreshSimple);
                refreshLayout.setOnRefreshListener(DeviceSettingsActivity.this);

                // Must exist before buildOptionList runs and before the family listeners can call
                // it.
                options = new ArrayList<>();
                SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
                    public boolean isReady() {
                        return false;
                    }

                    public boolean isHandled(int seed) {
                        return com.pelrelio.sync.ItemFilter.accepts(this, seed);
                    }

                    @Override
                    public void reset() {
                        try {
                            getProgressHelper(DeviceSettingsActivity.this).show();
                            // onLoaded of either listener rebuilds the list and releases progress.
                            FamilySync.register(DeviceSettingsActivity.this, DeviceRepository.SELECTED, syncCallback, syncCallbackAlt);
                        } catch (Exception ignored) {
                        }
                    }
                });

                buildOptionList();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Releases progress and detaches the listeners this screen may have registered: the sync
     * manager listener and the FamilySync and filter sync pairs. Each step has its own try, so one
     * failure does not leave the others attached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            progressHelper.release(true);
            syncManager.removeListener(syncListener);
        } catch (Exception ignored) {
        }
        try {
            FamilySync.removeListeners(syncCallback, syncCallbackAlt);
        } catch (Exception ignored) {
        }
        try {
            FamilySync.removeListeners(dataSyncCallback, noOpCallback);
        } catch (Exception ignored) {
        }
        try {
            FilterSyncManager.stopFilterSync(backupSyncCallback);
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps a tap to its action code. The adapter's item id is used as the index into options, so
     * the adapter's ids must match positions in that list. typeReset and typeSettings run at once;
     * the other actions wait behind SyncHelper.runWhenOnline.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == optionsList) {
            int monthlyPosition = (int) parent.getItemIdAtPosition(position);
            AdvancedOptions option = options.get(monthlyPosition);
            switch (option.action) {
                // Reset history or location for the selected device.
                case typeSync:
                    SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
                        public boolean isReady() {
                            return false;
                        }

                        public boolean isHandled(int seed) {
                            return com.pelrelio.sync.ItemFilter.accepts(this, seed);
                        }

                        @Override
                        public void reset() {
                            onResetRequested(DeviceSettingsActivity.this);
                        }
                    });
                    break;
                // Import: pick a file to read.
                case typeReset:
                    try {
                        launchOpenDocument(null);
                    } catch (Exception ex) {
                        Log.d("AdvancedMainActivity", ex.toString());
                    }
                    break;
                // Export: filter kind 1 loads through FamilySync with dataSyncCallback, and any
                // other kind loads through FilterSyncManager with backupSyncCallback; both end in
                // showNameDialog.
                case typeSettings:
                    try {
                        progressHelper.show();
                        InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(DeviceSettingsActivity.this);
                        int strategy = interfacePrefs.getFilterKind(DeviceRepository.SELECTED);
                        if (strategy == 1) {
                            FamilySync.register(DeviceSettingsActivity.this, DeviceRepository.SELECTED, dataSyncCallback, noOpCallback);
                        } else {
                            FilterSyncManager.startFilterSync(DeviceSettingsActivity.this, DeviceRepository.SELECTED, backupSyncCallback);
                        }
                    } catch (Exception ex) {
                        Log.d("AdvancedMainActivity", ex.toString());
                    }
                    break;
                // Add a device by scanning or typing a code.
                case typeAbout:
                    SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
                        public boolean isReady() {
                            return false;
                        }

                        public boolean isHandled(int seed) {
                            return com.pelrelio.sync.ItemFilter.accepts(this, seed);
                        }

                        @Override
                        public void reset() {
                            onScanRequested(DeviceSettingsActivity.this);
                        }
                    });
                    break;
                // Unlink the selected device after a PIN.
                case typeShare:
                    SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
                        public boolean isReady() {
                            return false;
                        }

                        public boolean isHandled(int seed) {
                            return com.pelrelio.sync.ItemFilter.accepts(this, seed);
                        }

                        @Override
                        public void reset() {
                            onUnlinkRequested(DeviceSettingsActivity.this);
                        }
                    });
                    break;
                // Show, change or remove the device code. Removing sends null as the new code, and
                // either outcome of updateDeviceCode refreshes the toolbar label.
                case typeLogout:
                    SyncHelper.runWhenOnline(DeviceSettingsActivity.this, new NotificationSource() {
                        public boolean isReady() {
                            return false;
                        }

                        public boolean isHandled(int seed) {
                            return com.pelrelio.sync.ItemFilter.accepts(this, seed);
                        }

                        @Override
                        public void reset() {
                            // The current code of the selected device is read from InterfacePrefs
                            // and passed to the dialog.
                            String deviceCode = InterfacePrefs.getInstance(DeviceSettingsActivity.this).getFamilyPin(DeviceRepository.SELECTED);
                            DialogUtils.showDeviceCodeDialog(DeviceSettingsActivity.this, deviceCode, new DialogUtils.DeviceCodeListener() {
                                @Override
                                public void onRemoved() {
                                    FamilySync.updateDeviceCode(DeviceRepository.SELECTED, null, new SyncResultListener() {
                                        @Override
                                        public void onSuccess() {
                                            try {
                                                onSyncComplete(DeviceSettingsActivity.this);
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            try {
                                                onSyncComplete(DeviceSettingsActivity.this);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onChanged(String code) {
                                    FamilySync.updateDeviceCode(DeviceRepository.SELECTED, code, new SyncResultListener() {
                                        @Override
                                        public void onSuccess() {
                                            try {
                                                onSyncComplete(DeviceSettingsActivity.this);
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            try {
                                                onSyncComplete(DeviceSettingsActivity.this);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void cancel() {
                                }
                            });
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Stops reacting to connectivity and hides the overlay while the screen is not in front;
     * onResume undoes both.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            active = false;
            syncManager.removeListener(syncListener);
            lockManager.dismiss(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // active is set on resume, so the online-state listener may act until onPause.
            active = true;
            DialogUtils.configureToolbar(DeviceSettingsActivity.this);
            // Offline at resume: the overlay appears without waiting for a state change from
            // syncListener.
            if (!NetworkReceiver.isOnline(DeviceSettingsActivity.this)) {
                lockManager.show2();
            }
        } catch (Exception ignored) {
        }
        try {
            buildOptionList();
            optionsList.setAdapter(optionsAdapter);
            syncManager.addListener(syncListener);
            // isInicioPhoneKid is the flag UnlinkResultCallback sets after wiping the prefs.
            // Posting lets onResume return before finishAffinity runs.
            if (InterfacePrefs.getInstance(DeviceSettingsActivity.this).isInicioPhoneKid())
                mainHandler.post(finishRunnable);
        } catch (Exception ignored) {
        }
    }

    /**
     * Swipe gesture; both callbacks of refreshDevices stop the spinner.
     */
    @Override
    public void onRefresh() {
        try {
            refreshDevices();
        } catch (Exception ignored) {
        }
    }
}
