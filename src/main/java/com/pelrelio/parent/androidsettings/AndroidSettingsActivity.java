/*
 * Shows four two-choice settings of the selected device as small grids. It styles one label per
 * setting from the device's own value and the parent value, and sends changes through FamilySync.
 * onCreate binds the views, registers the sync listeners once the device is online and calls
 * loadSettings; each listener's onLoaded calls loadSettings again, which rebuilds every grid from
 * InterfacePrefs. Grid taps and the three action buttons each serialize a SettingsState and write
 * it with FamilySync.updateKps. A planner slot covering the current weekday and hour sets the
 * shared plannerBlocked flag, which stops grid taps and the action menu. A non-cancelable wait
 * dialog is shown only while resumed and is closed by onSyncFinished, onCanceled and onDestroy.
 */
package com.pelrelio.parent.androidsettings;

import app.common.AdLoader;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.PanelView;
import app.common.Refreshable;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.attrs.InterfacePrefs;

import com.pelrelio.parent.R;

import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.DeviceSyncManager2;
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

import settings.SettingsAdapter;
import settings.SettingsState;
import picker.ConfirmDialog;

/**
 * Implements SyncListener so FamilySync can report progress to the screen itself, and Refreshable,
 * whose refresh only closes the screen.
 */
public class AndroidSettingsActivity extends AppCompatActivity implements SyncListener, Refreshable {

    /**
     * Items of the four grids, one list per setting. After a loadSettings that finds a settings
     * key, each list holds two entries: the on item at position 0 and the off item at position 1.
     */
    private ArrayList<SettingsElement> firstElements;
    private ArrayList<SettingsElement> secondElements;
    private ArrayList<SettingsElement> thirdElements;
    private ArrayList<SettingsElement> fourthElements;

    /**
     * The wait dialog currently open, or null; showWaitDialog replaces it and dismissDialog clears
     * it.
     */
    private Dialog waitDialog;
    private TextView noticeView;

    private LinearLayout settingsContainer;
    private GridView firstSettingsGrid;
    private GridView secondSettingsGrid;
    private GridView thirdSettingsGrid;
    private GridView fourthSettingsGrid;

    /**
     * Whole rows, one per setting; loadSettings hides each row the stored permissions do not
     * allow.
     */
    private LinearLayout rowOne;
    private LinearLayout rowTwo;
    private LinearLayout rowThree;
    private LinearLayout rowFour;

    /**
     * One status label per setting; applyOptionStyle sets its color and text.
     */
    private TextView optionLabelOne;
    private TextView optionLabelTwo;
    private TextView optionLabelThree;
    private TextView optionLabelFour;
    private LinearLayout messageContainer;

    private SettingsAdapter firstAdapter;
    private SettingsAdapter secondAdapter;
    private SettingsAdapter thirdAdapter;
    private SettingsAdapter fourthAdapter;

    /**
     * Schedule of the selected device; loadSettings asks it whether the current weekday and hour
     * are covered.
     */
    private PlannerGrid planner;
    private TextView hintText;
    private TextView warningText;

    /**
     * Null when getInstanceOrLogin gives no session; onCreate then closes the screen before any
     * view is bound.
     */
    private LocalSyncService userSession = null;
    /**
     * Offline dialog, shown by onResume and connectionListener and dismissed on reconnect or
     * pause.
     */
    private CountedDialog syncHelper = null;
    /**
     * Controller that the two SyncListeners show when an update begins and release on start, load
     * and cancel.
     */
    private AdLoader reconnectController = null;
    /**
     * Set in onResume and cleared in onPause; showWaitDialog and onStateChanged act only while it
     * is true.
     */
    private boolean resumed = false;

    /**
     * The menu button toggles three action buttons: clear four rows, fill four rows, and clear
     * everything.
     */
    private FloatingActionButton menuFab = null;
    private FloatingActionButton firstActionFab = null;
    private FloatingActionButton secondActionFab = null;
    private FloatingActionButton thirdActionFab = null;
    /**
     * Whether the three action buttons are shown; only toggleActionButtons flips it.
     */
    private boolean actionsVisible = false;
    /**
     * Set by loadSettings when the planner covers the current weekday and hour; while true, grid
     * taps and the menu button only show a toast.
     */
    private boolean plannerBlocked = false;

    /**
     * Registered with DeviceSyncManager2. After a load it releases the controller and also reloads
     * the grids; the other callbacks only show or release it.
     */
    SyncListener basicSyncListener = new SyncListener() {
        @Override
        public void onUpdated() {
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).show();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onStart() {
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
            try {
                AndroidSettingsActivity.callReloadSettings(AndroidSettingsActivity.this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Registered with FamilySync for the selected device. onLoaded closes the screen when the
     * device is no longer restricted or the preference reports a change. Because finish does not
     * return early, the controller is still released and the grids reloaded afterwards.
     */
    SyncListener syncListenerWithExit = new SyncListener() {
        @Override
        public void onUpdated() {
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onStart() {
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            try {
                if (!FamilySync.isRestricted()) {
                    AndroidSettingsActivity.this.finish();
                }
                if (InterfacePrefs.getInstance(AndroidSettingsActivity.this).hasTrdbChanged()) {
                    AndroidSettingsActivity.this.finish();
                }
            } catch (Exception e) {
            }
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
            try {
                AndroidSettingsActivity.callReloadSettings(AndroidSettingsActivity.this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                AndroidSettingsActivity.this.getConnectionManager(AndroidSettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Added to the session in onResume and removed in onPause, so it only reacts while the screen
     * is in front.
     */
    SyncListener2 connectionListener = new SyncListener2() {
        @Override
        public void onReset() {
            try {
                // After a reset the selection is checked again. If a device is still selected, the
                // title, planner and both listeners are set up for it and the grids reloaded;
                // otherwise the screen closes.
                if (DialogUtils.isSelected(AndroidSettingsActivity.this)) {
                    AndroidSettingsActivity.this.showNotice();
                    // A fresh PlannerGrid is built because loadSettings reads its hours for the
                    // newly selected device.
                    AndroidSettingsActivity.this.planner = new PlannerGrid(AndroidSettingsActivity.this, DeviceRepository.SELECTED);
                    FamilySync.register(AndroidSettingsActivity.this, DeviceRepository.SELECTED, AndroidSettingsActivity.this, AndroidSettingsActivity.this.syncListenerWithExit);
                    DeviceSyncManager2.addListener(AndroidSettingsActivity.this, AndroidSettingsActivity.this.basicSyncListener);
                    new PhoneNotificationQueue(AndroidSettingsActivity.this, DeviceRepository.SELECTED).showLatest(AndroidSettingsActivity.this);
                    AndroidSettingsActivity.callReloadSettings(AndroidSettingsActivity.this);
                } else {
                    AndroidSettingsActivity.this.finish();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onStateChanged(boolean onOff) {
            try {
                // onOff false shows the offline dialog and true dismisses it; nothing happens
                // while paused or before the dialog exists.
                if (AndroidSettingsActivity.getSyncHelper(AndroidSettingsActivity.this) != null && AndroidSettingsActivity.isResumed(AndroidSettingsActivity.this)) {
                    if (!onOff) {
                        AndroidSettingsActivity.getSyncHelper(AndroidSettingsActivity.this).show2();
                    } else {
                        AndroidSettingsActivity.getSyncHelper(AndroidSettingsActivity.this).dismiss(true);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSync() {
            try {
                // Offers a logout prompt for the current session.
                DialogUtils.showLogoutPrompt(AndroidSettingsActivity.this, AndroidSettingsActivity.getUserSession(AndroidSettingsActivity.this));
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Toolbar actions passed to buildToolbarTitleBar: the info button opens a tour panel and the
     * action button a phone chooser.
     */
    DialogUtils.ActionListener dialogListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
            try {
                // A filter permission value of 0 for the selected device picks the full tour; any
                // other value picks the managed tour. Both panels ignore completion.
                if (InterfacePrefs.getInstance(AndroidSettingsActivity.this).getDevicesFilterPerms(DeviceRepository.SELECTED) == 0L) {
                    DialogUtils.attachPanel(AndroidSettingsActivity.this, 64, R.array.tour_full, new PanelView.PanelListener() {
                        @Override
                        public void onCompleted(PanelView panelView) {
                        }
                    });
                } else {
                    DialogUtils.attachPanel(AndroidSettingsActivity.this, 64, R.array.tour_managed, new PanelView.PanelListener() {
                        @Override
                        public void onCompleted(PanelView panelView) {
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog dialog = new ConfirmDialog(AndroidSettingsActivity.this);
                // The chooser opens only when hasMultiplePhones reports more than one phone.
                if (dialog.hasMultiplePhones()) {
                    dialog.show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * One listener per grid routes a tap to the updater for that setting. The lambdas are built
     * once and reattached on every loadSettings.
     */
    private final AdapterView.OnItemClickListener firstItemClickListener = (parent, view, position, id) -> handleFirstGridClick(parent, view, position, id);
    private final AdapterView.OnItemClickListener secondItemClickListener = (parent, view, position, id) -> handleSecondGridClick(parent, view, position, id);
    private final AdapterView.OnItemClickListener thirdItemClickListener = (parent, view, position, id) -> handleThirdGridClick(parent, view, position, id);
    private final AdapterView.OnItemClickListener fourthItemClickListener = (parent, view, position, id) -> handleFourthGridClick(parent, view, position, id);

    /**
     * Package-level wrappers let the anonymous listeners and the updater classes reach private
     * methods.
     */
    static void callDismissDialog(AndroidSettingsActivity activity) {
        activity.dismissDialog();
    }

    static void callShowWaitDialog(AndroidSettingsActivity activity) {
        activity.showWaitDialog();
    }

    static void callShowNotice(AndroidSettingsActivity activity) {
        activity.showNotice();
    }

    static void callReloadSettings(AndroidSettingsActivity activity) {
        activity.reloadSettingsSafely();
    }

    static void callApplySetting(AndroidSettingsActivity activity, SettingsState settings) {
        activity.applySettingAndReload(settings);
    }

    /**
     * Does nothing when no dialog is open, and nulls the field so a second call is a no-op.
     */
    private void dismissDialog() {
        try {
            if (this.waitDialog != null) {
                this.waitDialog.dismiss();
                this.waitDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    // Item state: 2 when only the current value is on, 1 when the parent value is on, else 0
    private int computeOnState(int currentOption, int parentOption) {
        // A parent value of 0 defers to the device value: current 1 gives 2, while current 0 or -1
        // gives 0. Parent 1 gives 1 and parent -1 gives 0, whatever the device says.
        if (parentOption == 0) {
            return currentOption == 1 ? 2 : 0;
        }

        return parentOption == 1 ? 1 : 0;
    }

    // Item state: 2 when only the current value is off, 1 when the parent value is off, else 0
    private int computeOffState(int currentOption, int parentOption) {
        // Mirror of computeOnState for the off item: parent 0 with current -1 gives 2, parent -1
        // gives 1, and parent 1 gives 0.
        if (parentOption == 0) {
            return currentOption == -1 ? 2 : 0;
        }

        return parentOption == -1 ? 1 : 0;
    }

    /**
     * The tapped position (0 on, 1 off) goes to FirstOptionUpdater, which SyncHelper runs once the
     * device is online. While the planner is in force, only a toast is shown.
     */
    private void handleFirstGridClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (plannerBlocked) {
                Toast.makeText(this, getString(R.string.planner_in_force), Toast.LENGTH_LONG).show();
            } else {
                SyncHelper.runWhenOnline(this, new FirstOptionUpdater(this, position));
            }
        } catch (Exception e) {
            Log.d("ASettings", Log.getStackTraceString(e));
        }
    }

    /**
     * Same as the first grid, using SecondOptionUpdater for the second setting.
     */
    private void handleSecondGridClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (plannerBlocked) {
                Toast.makeText(this, getString(R.string.planner_in_force), Toast.LENGTH_LONG).show();
            } else {
                SyncHelper.runWhenOnline(this, new SecondOptionUpdater(this, position));
            }
        } catch (Exception e) {
            Log.d("ASettings", Log.getStackTraceString(e));
        }
    }

    /**
     * Same as the first grid, using ThirdOptionUpdater for the third setting.
     */
    private void handleThirdGridClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (plannerBlocked) {
                Toast.makeText(this, getString(R.string.planner_in_force), Toast.LENGTH_LONG).show();
            } else {
                SyncHelper.runWhenOnline(this, new ThirdOptionUpdater(this, position));
            }
        } catch (Exception e) {
            Log.d("ASettings", Log.getStackTraceString(e));
        }
    }

    /**
     * Same as the first grid, using FourthOptionUpdater for the fourth setting.
     */
    private void handleFourthGridClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (plannerBlocked) {
                Toast.makeText(this, getString(R.string.planner_in_force), Toast.LENGTH_LONG).show();
            } else {
                SyncHelper.runWhenOnline(this, new FourthOptionUpdater(this, position));
            }
        } catch (Exception e) {
            Log.d("ASettings", Log.getStackTraceString(e));
        }
    }

    private void onMenuFabClick(View view) {
        toggleActionButtons();
    }

    /**
     * Builds a state with all four rows cleared and writes it for the selected device. When the
     * write completes, the action buttons are toggled, closing the menu that was open for this
     * click.
     */
    private void onFirstActionClick(View view) {
        try {
            SettingsState offState = new SettingsState();
            offState.clearRowOne();
            offState.clearRowTwo();
            offState.clearRowThree();
            offState.clearRowFour();
            FamilySync.updateKps(DeviceRepository.SELECTED, offState.toSettingString(), this::onFirstActionDone);
        } catch (Exception ignored) {
        }
    }

    private void onFirstActionDone() {
        toggleActionButtons();
    }

    /**
     * Same flow as the first action, with every row filled instead of cleared.
     */
    private void onSecondActionClick(View view) {
        try {
            SettingsState onState = new SettingsState();
            onState.fillRowOne();
            onState.fillRowTwo();
            onState.fillRowThree();
            onState.fillRowFour();
            FamilySync.updateKps(DeviceRepository.SELECTED, onState.toSettingString(), this::onSecondActionDone);
        } catch (Exception ignored) {
        }
    }

    private void onSecondActionDone() {
        toggleActionButtons();
    }

    /**
     * Same flow as the first action, using SettingsState.clearAll instead of clearing each row.
     */
    private void onThirdActionClick(View view) {
        try {
            SettingsState state = new SettingsState();
            state.clearAll();
            FamilySync.updateKps(DeviceRepository.SELECTED, state.toSettingString(), this::onThirdActionDone);
        } catch (Exception ignored) {
        }
    }

    private void onThirdActionDone() {
        toggleActionButtons();
    }

    /**
     * Posted to the UI thread by onLoaded; a failure is logged and goes no further.
     */
    private void reloadSettingsOnUiThread() {
        try {
            this.loadSettings();
        } catch (Exception e) {
            Log.e("Int", e.toString());
        }

    }

    /**
     * Used by the listeners; if loading throws, onSyncFinished still dismisses the wait dialog so
     * it does not stay on screen.
     */
    private void reloadSettingsSafely() {
        try {
            this.loadSettings();
        } catch (Exception e) {
            this.onSyncFinished();
        }
    }

    /**
     * No-op completion callback for writes started from grid taps.
     */
    private static void doNothing() {
    }

    /**
     * Writes the serialized state for the selected device. The completion callback is doNothing,
     * so this method itself redraws nothing.
     */
    private void applySettingAndReload(SettingsState settings) {
        String settingString = settings.toSettingString();
        FamilySync.updateKps(DeviceRepository.SELECTED, settingString, AndroidSettingsActivity::doNothing);
    }

    /**
     * With parent 0, the label takes the on color and shows warnTextRes for current -1 or
     * enabledTextRes for current 1. Otherwise it takes the parent color and shows disabledTextRes
     * for parent -1 or neutralTextRes for parent 1. Example: current 1 with parent -1 shows
     * disabledTextRes in the parent color.
     */
    private void applyOptionStyle(TextView label, int currentState, int parentState, int enabledTextRes, int warnTextRes, int neutralTextRes, int disabledTextRes) {
        if (label == null) {
            return;
        }

        int textResId = 0;
        if (parentState == 0) {
            label.setTextColor(ContextCompat.getColor(this, R.color.colorItemOn));
            if (currentState == -1) {
                textResId = warnTextRes;
            } else if (currentState == 1) {
                textResId = enabledTextRes;
            }

        } else {
            label.setTextColor(ContextCompat.getColor(this, R.color.as_parent_label));
            if (parentState == -1) {
                textResId = disabledTextRes;
            } else if (parentState == 1) {
                textResId = neutralTextRes;
            }

        }

        // A value outside -1 and 1 leaves textResId at 0, so the label keeps its previous text
        // while its color still changes.
        if (textResId != 0) {
            label.setText(getString(textResId));
        }

    }

    /**
     * Runs only while resumed, so no dialog is attached to a paused screen. Any earlier dialog is
     * dismissed first, so at most one stays open.
     */
    private void showWaitDialog() {
        try {
            if (this.resumed) {
                try {
                    if (this.waitDialog != null) {
                        this.waitDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                this.waitDialog = new Dialog(this);
                if (this.waitDialog.getWindow() != null) {
                    // A transparent window background leaves only the layout's own content
                    // visible.
                    this.waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }

                this.waitDialog.setContentView(R.layout.dialog_wait);
                TextView textView = this.waitDialog.findViewById(R.id.message);
                textView.setText(this.getString(R.string.please_wait));
                // The user cannot close it; it is closed by dismissDialog or replaced by the next
                // showWaitDialog.
                this.waitDialog.setCanceledOnTouchOutside(false);
                this.waitDialog.setCancelable(false);
                this.waitDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    private void showNotice() {
        try {
            DialogUtils.refreshSelectedLabel(this, this.noticeView);
        } catch (Exception ignored) {
        }
    }

    /**
     * While the planner is in force, the buttons keep their current visibility and a toast is
     * shown instead.
     */
    private void toggleActionButtons() {
        try {
            if (plannerBlocked) {
                Toast.makeText(this, getString(R.string.planner_in_force), Toast.LENGTH_LONG).show();
            } else {
                this.actionsVisible = !this.actionsVisible;
                if (this.actionsVisible) {
                    this.firstActionFab.setVisibility(View.VISIBLE);
                    this.secondActionFab.setVisibility(View.VISIBLE);
                    this.thirdActionFab.setVisibility(View.VISIBLE);
                } else {
                    this.firstActionFab.setVisibility(View.GONE);
                    this.secondActionFab.setVisibility(View.GONE);
                    this.thirdActionFab.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void showMenuFab() {
        this.menuFab.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the whole screen from InterfacePrefs for DeviceRepository.SELECTED. It touches
     * views, so it must run on the UI thread. It closes the screen when the device has no settings
     * section.
     */
    public void loadSettings() {
        InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        // The lists are cleared first because new adapters are built from them on every reload;
        // without this, each reload would add two more items per grid.
        this.firstElements.clear();
        this.secondElements.clear();
        this.thirdElements.clear();
        this.fourthElements.clear();
        String settingsKey = prefs.getDevicesSection(DeviceRepository.SELECTED);
        if (!settingsKey.isEmpty()) {
            this.rowOne.setVisibility(View.VISIBLE);
            this.rowTwo.setVisibility(View.VISIBLE);
            this.rowThree.setVisibility(View.VISIBLE);
            this.rowFour.setVisibility(View.VISIBLE);
            this.messageContainer.setVisibility(View.GONE);
            // A planner entry for the current weekday and hour locks editing and pushes the
            // settings down to make room for the warning.
            int weekday = PleaseListenActivity.getWeekdayIndex();
            int hour = PleaseListenActivity.getCurrentHour();
            if (this.planner.hasPerms(weekday, hour)) {
                this.messageContainer.setVisibility(View.VISIBLE);
                this.warningText.setText(this.getString(R.string.planner_in_force));
                this.hintText.setVisibility(View.GONE);
                this.hintText.setText("");
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.settingsContainer.getLayoutParams();
                // Converts 65 dp to pixels for this screen, e.g. 130 px at density 2.0; the
                // unblocked case uses 10 dp, which is 20 px at the same density.
                int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0F, this.getResources().getDisplayMetrics());
                params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
                this.settingsContainer.setLayoutParams(params);
                plannerBlocked = true;
            } else {
                plannerBlocked = false;
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.settingsContainer.getLayoutParams();
                int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, this.getResources().getDisplayMetrics());
                params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
                this.settingsContainer.setLayoutParams(params);
            }
            // The device's own values and the parent values are read separately, because every
            // label and item state depends on both.
            String settingString = prefs.getFamilyAndSettingsTic(DeviceRepository.SELECTED);
            SettingsState currentSetting = new SettingsState();
            currentSetting.loadFromString(settingString);
            String parentSettingString = prefs.getFamilyAndSettingsParent(DeviceRepository.SELECTED);
            SettingsState parentSetting = new SettingsState(parentSettingString);
            this.applyOptionStyle(this.optionLabelOne, currentSetting.getOptionOne(), parentSetting.getOptionOne(), R.string.as_camera_device_on, R.string.as_camera_device_off, R.string.as_camera_on, R.string.as_camera_off);
            this.applyOptionStyle(this.optionLabelTwo, currentSetting.getOptionTwo(), parentSetting.getOptionTwo(), R.string.as_micro_device_on, R.string.as_micro_device_off, R.string.as_micro_on, R.string.as_micro_off);
            this.applyOptionStyle(this.optionLabelThree, currentSetting.getOptionThree(), parentSetting.getOptionThree(), R.string.as_settings_device_on, R.string.as_settings_device_off, R.string.as_settings_on, R.string.as_settings_off);
            this.applyOptionStyle(this.optionLabelFour, currentSetting.getOptionFour(), parentSetting.getOptionFour(), R.string.as_addapps_device_on, R.string.as_addapps_device_off, R.string.as_addapps_on, R.string.as_addapps_off);
            // Position 0 of each grid is the on item and position 1 the off item. The updaters
            // turn position 0 into variant A and any other position into variant B.
            this.firstElements.add(new SettingsElement(this.getString(R.string.as_camera_on), R.drawable.ic_as_camera_on, this.computeOnState(currentSetting.getOptionOne(), parentSetting.getOptionOne())));
            this.firstElements.add(new SettingsElement(this.getString(R.string.as_camera_off), R.drawable.ic_as_camera_off, this.computeOffState(currentSetting.getOptionOne(), parentSetting.getOptionOne())));
            this.secondElements.add(new SettingsElement(this.getString(R.string.as_micro_on), R.drawable.ic_as_micro_on, this.computeOnState(currentSetting.getOptionTwo(), parentSetting.getOptionTwo())));
            this.secondElements.add(new SettingsElement(this.getString(R.string.as_micro_off), R.drawable.ic_as_micro_off, this.computeOffState(currentSetting.getOptionTwo(), parentSetting.getOptionTwo())));
            this.thirdElements.add(new SettingsElement(this.getString(R.string.as_settings_on), R.drawable.ic_as_settings_on, this.computeOnState(currentSetting.getOptionThree(), parentSetting.getOptionThree())));
            this.thirdElements.add(new SettingsElement(this.getString(R.string.as_settings_off), R.drawable.ic_as_settings_off, this.computeOffState(currentSetting.getOptionThree(), parentSetting.getOptionThree())));
            this.fourthElements.add(new SettingsElement(this.getString(R.string.as_addapps_on), R.drawable.ic_as_addapps_on, this.computeOnState(currentSetting.getOptionFour(), parentSetting.getOptionFour())));
            this.fourthElements.add(new SettingsElement(this.getString(R.string.as_addapps_off), R.drawable.ic_as_addapps_off, this.computeOffState(currentSetting.getOptionFour(), parentSetting.getOptionFour())));
            // A new adapter per reload shows the refilled list.
            this.firstAdapter = new SettingsAdapter(this, this.firstElements);
            this.firstSettingsGrid.setOnItemClickListener(this.firstItemClickListener);
            this.firstSettingsGrid.setAdapter(this.firstAdapter);
            this.secondAdapter = new SettingsAdapter(this, this.secondElements);
            this.secondSettingsGrid.setOnItemClickListener(this.secondItemClickListener);
            this.secondSettingsGrid.setAdapter(this.secondAdapter);
            this.thirdAdapter = new SettingsAdapter(this, this.thirdElements);
            this.thirdSettingsGrid.setOnItemClickListener(this.thirdItemClickListener);
            this.thirdSettingsGrid.setAdapter(this.thirdAdapter);
            this.fourthAdapter = new SettingsAdapter(this, this.fourthElements);
            this.fourthSettingsGrid.setOnItemClickListener(this.fourthItemClickListener);
            this.fourthSettingsGrid.setAdapter(this.fourthAdapter);
            // Row visibility comes from the permissions stored under the settings key and
            // overrides the VISIBLE set above; 0 and 8 are View.VISIBLE and View.GONE.
            SettingsState rowVisibility = new SettingsState();
            rowVisibility.loadFromPrefs(prefs.getFamilyAndSettingsPerms(settingsKey));
            this.rowOne.setVisibility(rowVisibility.isRowOneVisible() ? 0 : 8);
            this.rowTwo.setVisibility(rowVisibility.isRowTwoVisible() ? 0 : 8);
            this.rowThree.setVisibility(rowVisibility.isRowThreeVisible() ? 0 : 8);
            this.rowFour.setVisibility(rowVisibility.isRowFourVisible() ? 0 : 8);
            this.showMenuFab();
        } else {
            this.finish();
        }

    }

    /**
     * True from onCreate and onRestart until the lifecycle's onStart has run, so that a later call
     * (FamilySync's end of a write) does not start the activity again.
     */
    private boolean starting = true;

    /**
     * Arms starting again so that the next onStart reaches the superclass.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        starting = true;
    }

    /**
     * Calls the superclass only on the first onStart after onCreate or onRestart, but dismisses
     * the wait dialog on every call.
     */
    @Override
    public void onStart() {
        if (starting) {
            starting = false;
            super.onStart();
        }
        onSyncFinished();
    }

    /**
     * The dismissal is posted to the UI thread, so this can be called from any thread; nothing is
     * done once the screen is finishing.
     */
    public void onSyncFinished() {
        try {
            if (!this.isFinishing()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AndroidSettingsActivity.callDismissDialog(AndroidSettingsActivity.this);
                        } catch (Exception e) {
                            Log.e("Inp", e.toString());
                        }

                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshing closes the screen rather than reloading it.
     */
    @Override
    public void refresh() {
        this.finish();
    }

    /**
     * The reload is posted because loadSettings touches views and this callback may arrive off the
     * UI thread.
     */
    @Override
    public void onLoaded() {
        try {
            if (!this.isFinishing()) {
                this.runOnUiThread(this::reloadSettingsOnUiThread);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    /**
     * Each finish call in this class gets the slide animation.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Closes the wait dialog when FamilySync reports a cancel.
     */
    @Override
    public void onCanceled() {
        try {
            this.dismissDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * The four lists are created before anything else because loadSettings and the listeners clear
     * and fill them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.firstElements = new ArrayList<>();
        this.secondElements = new ArrayList<>();
        this.thirdElements = new ArrayList<>();
        this.fourthElements = new ArrayList<>();

        try {
            // Back always closes the screen through finish, so it gets the slide animation.
            OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        AndroidSettingsActivity.this.finish();
                    } catch (Exception e) {
                        Log.e("ASA", e.toString());
                    }

                }
            };
            this.getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        } catch (Exception e) {
            Log.d("ASA", e.toString());
        }

        // A null session from getInstanceOrLogin closes the screen without setting a layout.
        this.userSession = LocalSyncService.getInstanceOrLogin(this);
        this.syncHelper = new CountedDialog(this, this);
        this.reconnectController = new AdLoader(this, this);
        if (this.userSession != null) {
            this.setContentView(R.layout.activity_android_settings);
            this.noticeView = DialogUtils.buildToolbarTitleBar(null, this, this.getString(R.string.as_title), this.dialogListener);
            this.showNotice();
            this.planner = new PlannerGrid(this, DeviceRepository.SELECTED);
            this.settingsContainer = this.findViewById(R.id.switchist);
            this.firstSettingsGrid = this.findViewById(R.id.switchesR1);
            this.secondSettingsGrid = this.findViewById(R.id.switchesR2);
            this.thirdSettingsGrid = this.findViewById(R.id.switchesR3);
            this.fourthSettingsGrid = this.findViewById(R.id.switchesR4);
            this.rowOne = this.findViewById(R.id.row1);
            this.rowTwo = this.findViewById(R.id.row2);
            this.rowThree = this.findViewById(R.id.row3);
            this.rowFour = this.findViewById(R.id.row4);
            this.messageContainer = this.findViewById(R.id.messageHolder);
            this.warningText = this.findViewById(R.id.settingsWarning);
            this.hintText = this.findViewById(R.id.informer);
            this.menuFab = this.findViewById(R.id.show_more);
            this.firstActionFab = this.findViewById(R.id.show_min);
            this.secondActionFab = this.findViewById(R.id.show_max);
            this.thirdActionFab = this.findViewById(R.id.show_multi);
            if (this.menuFab != null) {
                this.menuFab.setVisibility(View.VISIBLE);
                this.menuFab.setOnClickListener(this::onMenuFabClick);
            }

            if (this.firstActionFab != null) {
                this.firstActionFab.setOnClickListener(this::onFirstActionClick);
            }

            if (this.secondActionFab != null) {
                this.secondActionFab.setOnClickListener(this::onSecondActionClick);
            }

            if (this.thirdActionFab != null) {
                this.thirdActionFab.setOnClickListener(this::onThirdActionClick);
            }

            this.waitDialog = null;

            try {
                // When SyncHelper runs this source with the device online, reset shows the wait
                // dialog and registers both sync listeners; onDestroy removes them again.
                SyncHelper.runWhenOnline(this, new NotificationSource() {
                    @Override
                    public void reset() {
                        callShowWaitDialog(AndroidSettingsActivity.this);
                        FamilySync.register(AndroidSettingsActivity.this, DeviceRepository.SELECTED, AndroidSettingsActivity.this, syncListenerWithExit);
                        DeviceSyncManager2.addListener(AndroidSettingsActivity.this, basicSyncListener);
                    }

                    @Override
                    public boolean isReady() {
                        return false;
                    }

                    @Override
                    public boolean isHandled(int showNotification) {
                        return ItemFilter.accepts(this, showNotification);
                    }
                });
            } catch (Exception e) {
                Log.d("INTERNET_PERMISSION", Log.getStackTraceString(e));
            }

            // The labels must be bound before loadSettings, or applyOptionStyle would skip them as
            // null.
            this.optionLabelOne = this.findViewById(R.id.buttonroneR1);
            this.optionLabelTwo = this.findViewById(R.id.buttonrtwoR1);
            this.optionLabelThree = this.findViewById(R.id.buttonrtreeR1);
            this.optionLabelFour = this.findViewById(R.id.buttonrfourR1);
            this.loadSettings();
        } else {
            this.finish();
        }

    }

    /**
     * Dismisses the dialog and unregisters the two listeners added in reset and onReset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.dismissDialog();
            DeviceSyncManager2.removeListener(this.basicSyncListener);
            FamilySync.removeListeners(this, this.syncListenerWithExit);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pairs with onResume: the offline dialog is closed and connectionListener removed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            this.resumed = false;
            this.syncHelper.dismiss(true);
            this.userSession.removeListener(this.connectionListener);
        } catch (Exception ignored) {
        }

    }

    /**
     * Shows the offline dialog at once when there is no network, then listens for session changes
     * until onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            this.resumed = true;
            DialogUtils.configureToolbar(this);
            if (!NetworkReceiver.isOnline(this)) {
                this.syncHelper.show2();
            }

            this.userSession.addListener(this.connectionListener);
        } catch (Exception ignored) {
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Accessors used by the anonymous listeners to reach private fields.
     */
    static CountedDialog getSyncHelper(AndroidSettingsActivity activity) {
        return activity.syncHelper;
    }

    static AdLoader getConnectionManager(AndroidSettingsActivity activity) {
        return activity.reconnectController;
    }

    static LocalSyncService getUserSession(AndroidSettingsActivity activity) {
        return activity.userSession;
    }

    static boolean isResumed(AndroidSettingsActivity activity) {
        return activity.resumed;
    }

    /**
     * Replaces the planner that loadSettings reads.
     */
    static void setPlanner(AndroidSettingsActivity activity, PlannerGrid plannerGrid) {
        activity.planner = plannerGrid;
    }

    /**
     * FamilySync signals a write in progress; the wait dialog appears only if the screen is
     * resumed.
     */
    @Override
    public void onUpdated() {
        try {
            this.showWaitDialog();
        } catch (Exception ignored) {
        }

    }
}
