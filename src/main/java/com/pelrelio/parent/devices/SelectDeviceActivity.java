/*
 * Lists the linked devices so the user can pick one, or can link a new one by scanning a QR code.
 * Tapping a row selects that device's serial through DeviceRepository and closes the screen. A
 * scanned code that passes AppConfig.isValidCode is kept in scannedSerial, which survives
 * recreation under the "scanSerial" key. If no local device has that serial, it is linked through
 * CloudFunctions.linkDevice while progress is shown. After a successful or already-existing link,
 * pollRunnable checks once a second until the serial appears locally, then selects it and flags
 * the main screen for a refresh. syncListener is attached in onResume and detached in onPause.
 */
package com.pelrelio.parent.devices;

import app.common.AdLoader;
import app.common.DialogUtils;
import app.common.Refreshable;
import app.common.StatusNotifier;

import app.attrs.AppConfig;
import app.attrs.InterfacePrefs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.parent.R;
import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener2;
import com.google.zxing.client.android.CaptureActivity;

import picker.DeviceListAdapter;

public class SelectDeviceActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Refreshable {
    private LocalSyncService syncManager = null;
    private DeviceRepository deviceManager = null;
    private ListView deviceList;
    private TextView selectedDeviceLabel = null;
    private final Dialog dialog = null;
    private StatusNotifier statusHelper = null;
    private AdLoader scanController = null;
    /**
     * Serial from the last valid scan. It is empty until a scan succeeds, and both
     * connectScannedDevice and pollRunnable read it.
     */
    private String scannedSerial = "";
    /**
     * Created during construction on the main thread and bound to its looper, so posted runnables
     * run on the UI thread, where pollRunnable can update the progress state. onDestroy removes
     * pending posts.
     */
    private final Handler handler = new Handler();

    /**
     * onSync shows the logout prompt. onReset refreshes the title label and rebuilds
     * deviceManager. It then selects the device named by requestInitDevice, or shows the list when
     * that name is empty. Each step swallows its exceptions.
     */
    SyncListener2 syncListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean enabled) {
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(SelectDeviceActivity.this, syncManager);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onReset() {
            try {
                InterfacePrefs appPreferences = InterfacePrefs.getInstance(SelectDeviceActivity.this);
                selectedDeviceLabel.setText(appPreferences.getHijoNombre(DeviceRepository.SELECTED));
                deviceManager = new DeviceRepository(SelectDeviceActivity.this);
                String selectedDevice = deviceManager.requestInitDevice(SelectDeviceActivity.this);
                if (!selectedDevice.isEmpty()) {
                    deviceManager.selectDevice(selectedDevice);
                } else {
                    showDeviceList();
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Reposts itself every 1000 ms until the scanned serial exists locally, then selects it and
     * hides progress. It stops only on that success or through removeCallbacks in onDestroy, so
     * while the device never appears it keeps polling.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceRepository manager = new DeviceRepository(SelectDeviceActivity.this);
            if (manager.exists(scannedSerial)) {
                manager.selectDevice(scannedSerial);
                InterfacePrefs.getInstance(SelectDeviceActivity.this).setNeedRefreshMain(true);
                hideProgress();
            } else {
                handler.postDelayed(pollRunnable, 1000L);
            }
        }
    };

    /**
     * When the serial is already known it is simply selected, with no progress or network call.
     * Otherwise progress is shown, and the link request is placed in the reset callback of the
     * NotificationSource handed to SyncHelper.runWhenOnline.
     */
    private void connectScannedDevice() {
        DeviceRepository manager = new DeviceRepository(this);
        if (!manager.exists(scannedSerial)) {
            showProgress();
            SyncHelper.runWhenOnline(this, new NotificationSource() {
                @Override
                public boolean isReady() {
                    // Hides progress unless the activity is finishing, and always answers false.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });
                    }
                    return false;
                }

                @Override
                public boolean isHandled(int id) {
                    return ItemFilter.accepts(this, id);
                }

                @Override
                public void reset() {
                    // Each callback below does its UI work through runOnUiThread and skips it once
                    // the activity is finishing. Only onSuccess and onAlreadyLinked start the
                    // one-second poll, because in both cases the device is expected to show up
                    // locally.
                    CloudFunctions.linkDevice(SelectDeviceActivity.this, scannedSerial, new CloudFunctions.DeviceLinkCallback() {
                        @Override
                        public void onSuccess() {
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        statusHelper.show(getResources().getString(R.string.nuevo_dispositivo));
                                        handler.postDelayed(pollRunnable, 1000L);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAlreadyLinked() {
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        statusHelper.show(getResources().getString(R.string.hijo_existe));
                                        handler.postDelayed(pollRunnable, 1000L);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onInvalidCode() {
                            if (!isFinishing()) {
                                // An invalid code will never appear locally, so no polling starts
                                // and the progress state is hidden.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError() {
                            // A failed link only clears the progress state, so scannedSerial keeps
                            // the code until the next valid scan replaces it.
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            manager.selectDevice(scannedSerial);
        }
    }

    /**
     * A null bundle leaves the current value. A bundle without the key yields an empty string.
     */
    private void restoreScannedSerial(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            scannedSerial = savedInstanceState.getString("scanSerial", "");
        }
    }

    private void startScanner() {
        try {
            // Request code 1010 is the one onActivityResult checks. Exceptions from the launch are
            // swallowed, so the scanner may simply not open.
            this.startActivityForResult(new Intent(this, CaptureActivity.class), 1010);
        } catch (Exception ignored) {
        }
    }

    private void hideProgress() {
        try {
            scanController.release(true);
        } catch (Exception ignored) {
        }
    }

    private void showProgress() {
        try {
            scanController.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.login_out_back, R.anim.login_off_out_back);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed scan with request code 1010 is handled. A missing "codeqr" extra or a
        // code rejected by AppConfig.isValidCode is dropped without any message, and exceptions,
        // including a null data intent, are logged.
        if (requestCode == 1010 && resultCode == RESULT_OK && resultCode == RESULT_OK) {
            try {
                String result = data.getStringExtra("codeqr");
                if (result != null) {
                    if (AppConfig.isValidCode(this, result)) {
                        scannedSerial = result;
                        connectScannedDevice();
                    }
                }
            } catch (Exception e) {
                Log.d("Genio", e.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: when no LocalSyncService instance is available the activity finishes
        // before any layout or repository is set up, and the later lifecycle methods guard their
        // use of syncManager with try blocks.
        super.onCreate(savedInstanceState);

        try {
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        finish();
                    } catch (Exception e) {
                        Log.e("ANA", e.toString());
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception e) {
            Log.d("ANA", e.toString());
        }
        statusHelper = new StatusNotifier(this);
        syncManager = LocalSyncService.getInstanceOrLogin(this);
        if (syncManager == null) {
            finish();
            return;
        }
        // Cleared first, then restored from the saved state when one exists, so a fresh start
        // never carries an old serial.
        scannedSerial = "";
        restoreScannedSerial(savedInstanceState);
        // Created before the first scan, since hideProgress and showProgress use it to hide or show
        // the progress state.
        scanController = new AdLoader(this, this);
        InterfacePrefs appPreferences = InterfacePrefs.getInstance(this);
        deviceManager = new DeviceRepository(this);
        setContentView(R.layout.activity_select_device);
        deviceList = findViewById(R.id.lvDevices);
        try {
            // The label returned here is the one the sync listener's onReset updates later. A
            // failure only logs, which leaves the label null.
            selectedDeviceLabel = DialogUtils.setupTitle(this, appPreferences.getHijoNombre(DeviceRepository.SELECTED));
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
        DialogUtils.setElevationDp(this, 0.0f);
        // The list is built right after the views exist, so it can be tapped as soon as the screen
        // appears.
        showDeviceList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_device, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        Drawable searchIcon = searchItem.getIcon();
        if (searchIcon != null) {
            DrawableCompat.setTint(searchIcon, ContextCompat.getColor(this, R.color.white));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removing pollRunnable ends the one-second polling loop, so it no longer touches this
        // activity after destruction.
        super.onDestroy();
        try {
            statusHelper.release(true);
        } catch (Exception ignored) {
        }
        try {
            handler.removeCallbacks(pollRunnable);
        } catch (Exception ignored) {
        }
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // position indexes straight into deviceManager.getList(), which relies on that list
            // keeping the order it had when showDeviceList built the adapter. An index out of
            // range is swallowed, and the screen then stays open.
            String selectedDevice = ((PhoneData) deviceManager.getList().get(position)).getSnumber();
            deviceManager.selectDevice(selectedDevice);
            finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item with id search opens the link dialog from showInfoDialog and does not run
        // a search.
        if (item.getItemId() == R.id.search) {
            showInfoDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Paired with addListener in onResume, so sync events only reach this screen while it
            // is in the foreground.
            syncManager.removeListener(syncListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreScannedSerial(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            setTitle(InterfacePrefs.getInstance(this).getHijoNombre(DeviceRepository.SELECTED));
            syncManager.addListener(syncListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same key that restoreScannedSerial reads, so a scan made before recreation can
        // still be linked or polled for.
        outState.putString("scanSerial", scannedSerial);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a new adapter from the current repository list on each call, so calling it again, as
     * onReset does, shows an updated list.
     */
    public void showDeviceList() {
        DeviceListAdapter arrayAdapter = new DeviceListAdapter(this, deviceManager.getList());
        deviceList.setAdapter(arrayAdapter);
        deviceList.setOnItemClickListener(this);
    }

    /**
     * Builds the link dialog with its code entry field hidden, which leaves scanning as the only
     * way to add a device. The scan button opens the scanner and then dismisses the dialog, and
     * the close button only dismisses it. Both icons are tinted white, and any exception while
     * building the dialog means it is simply not shown.
     */
    public void showInfoDialog() {
        try {
            Dialog alertDialog = new Dialog(this);
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setCancelable(true);
            alertDialog.setContentView(R.layout.dialog_jusure);
            TextView messageView = alertDialog.findViewById(R.id.valuetextcode);
            messageView.setText(R.string.addphone);
            TextView titleView = alertDialog.findViewById(R.id.titletext);
            titleView.setText(getString(R.string.nodevicefound, AppConfig.getAppLabel(this)));
            EditText codeInput = alertDialog.findViewById(R.id.valuecode);
            codeInput.setVisibility(View.GONE);
            ImageButton scanButton = alertDialog.findViewById(R.id.linkcode);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startScanner();
                        alertDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            ImageButton closeButton = alertDialog.findViewById(R.id.addchildtitle);
            DrawableCompat.setTint(scanButton.getDrawable(), ContextCompat.getColor(this, R.color.white));
            DrawableCompat.setTint(closeButton.getDrawable(), ContextCompat.getColor(this, R.color.white));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        alertDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }
}
