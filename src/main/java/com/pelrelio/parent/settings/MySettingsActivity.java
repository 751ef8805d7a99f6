/*
 * Shows a settings screen as a list of options, currently one entry for changing the PIN, and
 * starts each chosen option through SyncHelper.runWhenOnline, whose reset() callback does the
 * work. Changing the PIN walks three ChoiceDialog steps and sends the PIN with CloudFunctions.
 * Most answers hide the progress and post reloadTask, which calls DialogUtils.exitApp, while a
 * locked answer stores the PIN and exits at once. A SyncListener2 reacts to state, sync and reset
 * events. It is added in onCreate and onResume and removed in onPause and onDestroy. Back, Up and
 * refresh all close through the overridden finish.
 */
package com.pelrelio.parent.settings;

import app.common.AdLoader;
import app.common.CallbackListener;
import app.common.ChoiceDialog;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;
import app.common.StatusNotifier;

import app.attrs.InterfacePrefs;

import adapters.OptionsAdapter;

import picker.ConfirmDialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.parent.R;
import com.pelrelio.sync.AuthSyncManager;
import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener2;

import java.util.ArrayList;

/**
 * Acts as its own swipe-to-refresh listener, list click listener and Refreshable target.
 */
public class MySettingsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Refreshable {
    private ListView listView;
    private ArrayList<AdvancedOptions> options;
    private OptionsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView statusText;
    private StatusNotifier statusNotifier = null;
    public int selectedIndex = 0;

    private final int stateIdle = 0;
    private final int stateDefault = 0;
    private final int stateActive = 1;
    /**
     * Null when getInstanceOrLogin returns no instance, in which case onCreate finishes without
     * building the screen.
     */
    private LocalSyncService syncManager = null;
    /**
     * Progress indicator for the server requests; release(true) hides it. It is created only after
     * the layout is set in onCreate.
     */
    private AdLoader backupHelper = null;
    /**
     * Shown with show2 when the device is offline or the sync state turns disabled. It is hidden
     * when the state turns enabled again and on every pause.
     */
    private CountedDialog lockHelper = null;
    private boolean exiting = false;
    /**
     * Created with the activity on the main thread, so reloadTask posted here runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();


    // region helpers


    private void showPinDialog() {
        // Builds a dialog asking for a device id, prefilled with the stored parent name of the
        // selected device. Any failure while building it is swallowed, and then no dialog appears.
        try {
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            Dialog dialog = new Dialog(this);
            try {
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame. A failure here is only logged, and the dialog is still
                // built.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception e) {
                Log.d("MySettingsActivity", Log.getStackTraceString(e));

            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.layout_dialog_pin);
            TextView lbl_title = dialog.findViewById(R.id.tv_desc);
            // The description line is hidden, so only the title and the input field show.
            lbl_title.setVisibility(View.GONE);
            TextView title = dialog.findViewById(R.id.title_bar_title);
            title.setText(R.string.enter_device_id);
            EditText txt_pin = dialog.findViewById(R.id.et_pin);
            try {
                txt_pin.setText(prefs.getKeyParentName(DeviceRepository.SELECTED));
            } catch (Exception e) {
                Log.d("MySettingsActivity", Log.getStackTraceString(e));

            }
            ImageButton btn_ok = dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping OK goes through runWhenOnline, whose reset() hides the progress
                    // indicator.
                    SyncHelper.runWhenOnline(MySettingsActivity.this, new NotificationSource() {
                        @Override
                        public boolean isReady() {
                            return false;
                        }

                        @Override
                        public void reset() {
                            backupHelper.release(true);
                            txt_pin.getText().toString().trim().equals("");
                        }
                    });
                }
            });

            ImageButton btn_close = dialog.findViewById(R.id.button_close);
            DrawableCompat.setTint(btn_ok.getDrawable(), ContextCompat.getColor(this, R.color.blanco));
            DrawableCompat.setTint(btn_close.getDrawable(), ContextCompat.getColor(this, R.color.blanco));
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    private void showPinSetup() {
        // Chains three ChoiceDialog steps. Step 2 opens only when step 1 closes, and step 2's
        // choice is kept in selected2. Step 3's choice must equal selected2 before savePin runs; a
        // mismatch shows a toast and ends the chain. Back and retry do nothing at any step.
        // Example: 1234 then 1234 saves the PIN, while 1234 then 4321 shows the failure toast.
        final ChoiceDialog choice = new ChoiceDialog(this);
        choice.showPinDialog(1, new CallbackListener() {

            @Override
            public void onSelected(String selected) {

            }

            @Override
            public void onBack() {

            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onClose() {
                // Step 2 opens from onClose of step 1, not from its onSelected.
                choice.showPinDialog(2, new CallbackListener() {

                    @Override
                    public void onSelected(String selected) {
                        // Copied into a final local so the nested step-3 listener can compare
                        // against it.
                        final String selected2 = selected;
                        choice.showPinDialog(3, new CallbackListener() {

                            @Override
                            public void onSelected(String selected) {
                                // equals is called on the first entry, so a null step-3 value
                                // counts as a mismatch rather than throwing.
                                if (selected2.equals(selected)) {
                                    savePin(selected);
                                } else {
                                    Toast.makeText(MySettingsActivity.this, getString(R.string.CONFIRM_DIALOG_FAILEDPINRESTORE), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onBack() {

                            }

                            @Override
                            public void onRetry() {

                            }

                            @Override
                            public void onClose() {

                            }
                        });
                    }

                    @Override
                    public void onBack() {

                    }

                    @Override
                    public void onRetry() {

                    }

                    @Override
                    public void onClose() {

                    }
                });
            }
        });
    }

    private void refreshFromServer() {

        // Both callbacks stop the swipe spinner, so it stops whichever one runs. isReady() returns
        // false with no other effect, while reset() also hides the progress indicator and rebuilds
        // the option list.
        SyncHelper.runWhenOnline(this, new NotificationSource() {
            @Override
            public boolean isReady() {
                swipeRefresh.setRefreshing(false);
                return false;
            }

            @Override
            public void reset() {
                backupHelper.release(true);
                swipeRefresh.setRefreshing(false);
                populateOptions();

            }
        });

    }

    /**
     * Sends pin as the new PIN for DeviceRepository.SELECTED under the stored account name,
     * showing the progress indicator until a result arrives.
     */
    private void savePin(final String pin) {
        // The progress shows before the request, and every callback below hides it again.
        backupHelper.show();

        SyncHelper.runWhenOnline(this, new NotificationSource() {
            @Override
            public boolean isReady() {
                // The hide goes through runOnUiThread and is skipped once the activity is
                // finishing, so no view is touched after finish.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            backupHelper.release(true);
                        }
                    });
                }
                return false;
            }

            @Override
            public void reset() {


                InterfacePrefs prefs = InterfacePrefs.getInstance(MySettingsActivity.this);



                // Every result below checks isFinishing and switches to the UI thread before
                // touching views. onSuccess, onWrongPin, onRetryLater and onExpired refresh the
                // auth client when a session exists and then post reloadTask 500 ms later. onError
                // posts it without the refresh, and onLocked saves the PIN and exits directly.
                CloudFunctions.requestParentChangePin(MySettingsActivity.this, prefs.getAccountName(), DeviceRepository.SELECTED, pin, new CloudFunctions.ParentChangePinCallback() {
                    @Override
                    public void onSuccess() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backupHelper.release(true);
                                    // Both branches post reloadTask; the session check only
                                    // decides whether refreshClient runs first.
                                    if (AuthSyncManager.hasSession()) {
                                        AuthSyncManager.refreshClient();
                                        // reloadTask calls DialogUtils.exitApp 500 ms later on the
                                        // main-thread handler.
                                        handler.postDelayed(reloadTask, 500);
                                    } else {
                                        handler.postDelayed(reloadTask, 500);
                                    }

                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backupHelper.release(true);

                                    handler.postDelayed(reloadTask, 500);

                                }
                            });
                        }
                    }

                    @Override
                    public void onWrongPin() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backupHelper.release(true);
                                    if (AuthSyncManager.hasSession()) {
                                        AuthSyncManager.refreshClient();
                                        handler.postDelayed(reloadTask, 500);
                                    } else {
                                        handler.postDelayed(reloadTask, 500);
                                    }

                                }
                            });
                        }
                    }

                    @Override
                    public void onRetryLater() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backupHelper.release(true);
                                    if (AuthSyncManager.hasSession()) {
                                        AuthSyncManager.refreshClient();
                                        handler.postDelayed(reloadTask, 500);
                                    } else {
                                        handler.postDelayed(reloadTask, 500);
                                    }

                                }
                            });
                        }
                    }

                    @Override
                    public void onExpired() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backupHelper.release(true);
                                    if (AuthSyncManager.hasSession()) {
                                        AuthSyncManager.refreshClient();
                                        handler.postDelayed(reloadTask, 500);
                                    } else {
                                        handler.postDelayed(reloadTask, 500);
                                    }

                                }
                            });
                        }
                    }

                    @Override
                    public void onLocked() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backupHelper.release(true);
                                    InterfacePrefs prefs = InterfacePrefs.getInstance(MySettingsActivity.this);
                                    // Storing the PIN and setting the InicioPhoneKid flag makes
                                    // onResume post reloadTask if this screen is resumed again.
                                    prefs.setPin(pin);
                                    prefs.setInicioPhoneKid(true);
                                    // Exits at once, without the 500 ms delay the other results
                                    // use.
                                    DialogUtils.exitApp(MySettingsActivity.this, handler);

                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Each callback is wrapped in a try block, so an exception in a handler does not reach
     * syncManager.
     */
    SyncListener2 syncListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean enabled) {
            try {
                // Acts only while exiting is true, which onResume sets and onPause clears.
                if (lockHelper != null && exiting) {
                    // A disabled state shows the lock dialog, and an enabled state hides it.
                    if (!enabled) {
                        lockHelper.show2();
                    } else {
                        lockHelper.dismiss(true);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onSync() {
            try {
                // A sync event opens the logout prompt bound to syncManager.
                DialogUtils.showLogoutPrompt(MySettingsActivity.this, syncManager);
            } catch (Exception e) {
            }
        }

        @Override
        public void onReset() {

            try {
                // A reset refreshes, in this order, the toolbar label, the latest queued
                // notification for the selected device and the option list. An exception skips the
                // remaining steps.
                showStatus();
                PhoneNotificationQueue notifier = new PhoneNotificationQueue(MySettingsActivity.this, DeviceRepository.SELECTED);
                notifier.showLatest(MySettingsActivity.this);
                populateOptions();
            } catch (Exception e) {
            }
        }
    };




    //endregion


    // region helpers
    DialogUtils.ActionListener dialogListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {

        }

        @Override
        public void onActionClick() {
            // Opens ConfirmDialog only when hasMultiplePhones reports true; otherwise the tap does
            // nothing.
            try {
                ConfirmDialog dialog = new ConfirmDialog(MySettingsActivity.this);
                if (dialog.hasMultiplePhones()) {
                    dialog.show();
                }
            } catch (Exception e) {
            }
        }
    };

    private void showStatus() {
        try {
            // Writes the selected device's label into statusText; failures are ignored.
            DialogUtils.refreshSelectedLabel(this, statusText);
        } catch (Exception e) {
        }

    }

    // endregion

    // region override

    @Override
    public void refresh() {
        // Refreshable callers close this screen instead of rebuilding it.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the fade-in and slide-right animation on every close, since back press, Up and
        // refresh all end here.
        overridePendingTransition(R.anim.fadein, R.anim.slideright);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a sync instance the screen closes at once. lockHelper and statusNotifier are
        // still created before that check.
        syncManager = LocalSyncService.getInstanceOrLogin(this);

        try {
            // Back press closes through the overridden finish, so the exit animation plays.
            OnBackPressedCallback aux = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        finish();
                    } catch (Exception e) {
                        Log.e("MSA",e.toString());
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(MySettingsActivity.this, aux);
        } catch (Exception ex) {
            Log.d("MSA",ex.toString());
        }
// lockHelper exists even when syncManager is null, so onPause and onResume can call it.
lockHelper = new CountedDialog(this, this);
        statusNotifier = new StatusNotifier(this);

        if (syncManager != null) {
            try {
                // onPause removes this listener, and onResume adds it again.
                syncManager.addListener(syncListener);
                setContentView(R.layout.activity_my_settings);

                // backupHelper, listView, swipeRefresh and options must all exist before
                // populateOptions runs. An exception partway through leaves the later fields null
                // and is swallowed.
                backupHelper = new AdLoader(this, MySettingsActivity.this);
                statusText = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.mySettings), dialogListener);
                showStatus();
                listView = (ListView) this.findViewById(R.id.listView_wf);
                swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_wf);
                swipeRefresh.setOnRefreshListener(this);
                options = new ArrayList<AdvancedOptions>();
                populateOptions();
            } catch (Exception e) {
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {

            // Hides any progress still showing and unregisters the listener. Null fields left by a
            // failed onCreate are caught here.
            backupHelper.release(true);
           syncManager.removeListener(syncListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == this.listView) {
            // The adapter's item id is used as an index into options, so ids must equal list
            // positions. The entry's action then picks the flow: 0 starts PIN setup, 1 opens the
            // device id dialog, and any other value does nothing. Example: tapping the only entry
            // gives id 0, whose action 0 leads to showPinSetup.
            final int codeClicked = (int) parent.getItemIdAtPosition(position);
            switch (this.options.get(codeClicked).action) {
                case 0:
                    // Each flow starts from reset() through runWhenOnline; isReady returns false
                    // with no other effect.
                    SyncHelper.runWhenOnline(this, new NotificationSource() {
                        @Override
                        public boolean isReady() {
                            return false;
                        }

                        @Override
                        public void reset() {
                            showPinSetup();
                        }
                    });
                    break;
                case 1:
                    SyncHelper.runWhenOnline(this, new NotificationSource() {
                        @Override
                        public boolean isReady() {
                            return false;
                        }

                        @Override
                        public void reset() {
                            showPinDialog();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {

            // Also removes the listener and hides the lock dialog, so neither stays active while
            // the screen is paused.
            exiting = false;
            syncManager.removeListener(syncListener);
            lockHelper.dismiss(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            exiting = true;
            DialogUtils.configureToolbar(this);
            // Shows the lock dialog at once if the device is already offline, without waiting for
            // a state-change event.
            if (!NetworkReceiver.isOnline(MySettingsActivity.this)) {
                lockHelper.show2();
            }
        } catch (Exception e) {
        }
        try {
            // Rebuilds the options and rebinds the adapter on every resume, then adds back the
            // listener removed in onPause.
            populateOptions();
            listView.setAdapter(adapter);
            syncManager.addListener(syncListener);
            InterfacePrefs prefs = InterfacePrefs.getInstance(MySettingsActivity.this);
            // Once a locked PIN result has set this flag, the screen exits as soon as it resumes.
            if(prefs.isInicioPhoneKid()){
                handler.post(reloadTask);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Shared by savePin and onResume; exceptions from exitApp are swallowed.
     */
    private final Runnable reloadTask = new Runnable()
    {
        @Override
        public void run()
        {
            try {
                DialogUtils.exitApp(MySettingsActivity.this,handler);
            }catch (Exception e){
            }
        }
    };

    /**
     * Clears and refills options with the single change-PIN entry (type 2, action 0), then
     * installs a fresh adapter and click listener. It needs options and listView from onCreate,
     * and any failure is only logged.
     */
    public void populateOptions() {
        try {
            options.clear();
            options.add(new AdvancedOptions(getString(R.string.CONFIRMDIALOG_BTNCHANGEPIN), R.drawable.ic_mirror,  2, 0));

            adapter = new OptionsAdapter(this, options);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        } catch (Exception e) {
            Log.d("MySettingsActivity", Log.getStackTraceString(e));
        }
    }

    // endregion

    @Override
    public void onRefresh() {
        // The swipe gesture hands off to refreshFromServer, which stops the spinner in either
        // callback.
        try {
            refreshFromServer();
        } catch (Exception e) {
        }
    }

}
