/*
 * Runs the child-phone setup screen as a ViewPager of setup pages, stepped through by the integer
 * state.operation, which decides what the back, action and sync buttons do and which controls
 * refreshUi shows. The usual path is consent to terms and privacy, then the camera and location
 * permission, then a QR scan of a serial, then email and a 4-digit PIN. After that, CloudFunctions
 * checks whose callbacks move the pager, set operation and may watch the device node through
 * serverListener. Success paths bind LocalSyncService and call openMain, which starts
 * Main2Activity once. Network changes from NetworkReceiver and AuthSyncManager sign-in results
 * (onSyncStart, onSyncEnd) feed into the same state. Any change to operation or to a step flag
 * must be followed by refreshUi, and page moves go through switchPage, which posts them to the
 * handler.
 */
package com.pelrelio.parent.register;

import app.pages.OptionsFragment;
import app.pages.PagerCallbacks;
import app.pages.PagerListener;
import app.pages.SetupPagerAdapter;

import app.attrs.AppConfig;
import app.attrs.InterfacePrefs;
import app.attrs.Md5Hasher;
import app.common.AdLoader;
import app.common.AppUpdateHelper;
import app.common.CountedDialog;
import app.common.DialogSerial;
import app.common.DialogUtils;
import app.common.NetworkListener;
import app.common.NetworkReceiver;
import app.common.Refreshable;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.R;
import com.pelrelio.sync.AuthSyncManager;
import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.SyncObserver;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.zxing.client.android.CaptureActivity;

import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.ValueListener;

import java.util.Locale;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Implements SyncObserver so AuthSyncManager.addListener can deliver onSyncStart and onSyncEnd to
 * this activity. Also implements Refreshable, whose refresh() is empty here. The activity is
 * passed as both constructor arguments of AdLoader and CountedDialog.
 */
public class SplashPhoneKid extends AppCompatActivity implements SyncObserver, Refreshable {

    /**
     * Public and static, so the value outlives this activity instance. It is set true by the
     * already-linked outcome of checkDeviceHome and false by the denied and expired outcomes.
     */
    public static boolean actualizar = false;

    /**
     * Static re-entry guard for initEnterPin, shared by every instance of the activity. It is
     * always cleared in the finally block, so it only drops taps that arrive while a sign-in
     * attempt is still being set up.
     */
    private static boolean pinInProgress = false;

    /**
     * Added to NetworkReceiver in onCreate and removed in onDestroy. It forwards each connectivity
     * change to onConnectionChanged, which moves the handling onto the UI thread.
     */
    NetworkListener connectionListener = new NetworkListener() {
        @Override
        public void onConnectivityChanged(boolean connected) {
            SplashPhoneKid.this.onConnectionChanged(connected);
        }
    };

    /**
     * Null until onCreate builds it. setLoading and repinClearDialog show it, and resetPinHelper
     * releases it with release(true). Its callers wrap these calls in try/catch.
     */
    private AdLoader campanya = null;
    /**
     * Non-null only while the recovery dialog is open. showRecoverPinDialog builds a new dialog
     * only when this is null, and the dismiss listener sets it back to null.
     */
    private Dialog recoverDialog = null;
    /**
     * CountedDialog that stopSync and a disconnected onStateChanged show through show2().
     * startSession closes it with dismiss(true).
     */
    private CountedDialog syncHelper = null;
    /**
     * Created on the thread that builds the activity, so every posted page switch, timeout, poll
     * and exit loop runs back on that thread in posting order.
     */
    private final Handler handler = new Handler();

    /**
     * Counts taps on the retries label. Every tenth tap shows the stored account name, and the
     * count restarts whenever the two-attempts label is shown.
     */
    private int tapCount = 0;
    /**
     * Countdown for logoClick. The twentieth tap shows the stored account name and sets the count
     * back to 20.
     */
    private int logoTapsLeft = 20;
    /**
     * Incremented each time a PIN whose length is not exactly 4 is confirmed.
     */
    private int pinErrorCount = 0;

    /**
     * Page indices 0 to 10 appear in this class. setPagingEnabled is given mode 0 everywhere
     * except operation 13, which uses mode 2.
     */
    public CustomViewPager pager;

    /**
     * getFragment(1) is cast to OptionsFragment, the page whose terms and privacy checkboxes are
     * kept in step with state.termsAccepted and state.privacyAccepted.
     */
    public SetupPagerAdapter pagerAdapter;

    /**
     * Attached to LocalSyncService by bindSyncManager and detached in onDestroy. Its callbacks
     * re-check the device and either open the main screen or park the pager on the status page.
     */
    private final SyncListener2 syncListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean connected) {
            // Ignored while paused, so the offline dialog is never shown over a backgrounded
            // activity.
            if(state.resumed){
                // On loss of connection it releases campanya and shows syncHelper. On reconnect it
                // closes syncHelper and, only if a step was deferred for the network, binds and
                // opens the main screen.
                if(!connected){
                    campanya.release(true);
                    syncHelper.show2();
                }else {
                    syncHelper.dismiss(true);
                    if(state.waitNetwork){
                        bindSyncManager();
                        openMain();
                    }
                }
            }
        }

        // Re-evaluates the device after a reset. An empty key means no pending device: the
        // first-run flag then sends the user to status page 7 with operation 17, otherwise to the
        // main screen. A non-empty key is selected; if its registration is unfinished, loading is
        // shown, and if it is finished the same first-run split applies.
        @Override
        public void onReset() {
            resetPinHelper();
            InterfacePrefs prefs = InterfacePrefs.getInstance(SplashPhoneKid.this);
            DeviceRepository deviceRepository = new DeviceRepository(SplashPhoneKid.this);
            String key = deviceRepository.requestInitDevice(SplashPhoneKid.this);
            if (key.isEmpty()) {
                if (prefs.isInicioPhoneKid()) {
                    switchPage(7);
                    state.operation = 17;
                    hideControls();
                    showStatusMessage();
                } else {
                    // state.launched guards against moving to page 4 once Main2Activity has
                    // already been started.
                    if(!state.launched) {
                        switchPage(4);
                    }
                    openMain();
                }
            } else {
                refreshUi();
                deviceRepository.selectDevice(key);
                // Whether the stored registration for this key is marked done.
                boolean x = prefs.isHijoRegisteredDone(key);
                if(!x){
                    setLoading(true);
                }else {
                    if(!prefs.isInicioPhoneKid()) {
                        switchPage(4);
                        openMain();

                    }else{
                        resetPinHelper();
                        state.operation = 17;
                        switchPage(7);
                        hideControls();
                        showStatusMessage();
                    }
                }
            }
        }

        // Sync ticks need no handling on this screen.
        @Override
        public void onSync() {

        }
    };

    /**
     * splashBack. Its click runs onBackClick, and refreshUi and hideControls toggle its
     * visibility.
     */
    public ImageButton b1;
    /**
     * splashNext. Shares actionClickListener with b3, but refreshUi hides it except at operation 2
     * once the QR step is done.
     */
    public Button b2;
    /**
     * geoLast, the main forward button. It is shown only when the current operation's step flag is
     * true.
     */
    public ImageButton b3;
    /**
     * splashSync. Its click runs onSyncDevicesClick.
     */
    public Button b4;
    private RelativeLayout rootLayout;
    /**
     * Filled with eight dot views by createDots. selectPage colours the dot that matches the
     * current page.
     */
    public LinearLayout dotsLayout;

    /**
     * Flow flags gathered in one object. Only waitNetwork, authDone and operation are saved across
     * recreation. The step flags (pinStepReady, cameraShown, qrStepDone, termsStepDone,
     * pinStepDone, recoverStepDone, pinRecoverReady) are set by setStateFlag from the pages, and
     * they gate the forward button and dispatchStateAction.
     */
    class State {
        public boolean launched = false;
        public boolean resumed = false;
        public boolean waitNetwork = false;
        public boolean authDone = false;
        public boolean permissionPending = false;
        public boolean scanning = false;
        /**
         * -1 means no page has been chosen yet. selectPage(0) keeps -1 so the startup check can
         * still run, and checkRunnable turns it into 0.
         */
        public int operation = -1;
        public boolean qrStepDone = false;
        public boolean cameraShown = false;
        public boolean pinStepReady = false;
        public boolean termsStepDone = false;
        public boolean pinStepDone = false;
        public boolean recoverStepDone = false;
        public boolean pinRecoverReady = false;
        public boolean termsAccepted = false;
        public boolean privacyAccepted = false;

        /**
         * The private constructor is still callable from the enclosing class, and state below is
         * the only instance.
         */
        private State() {}
    }

    final State state = new State();

    /**
     * The PIN prompt currently on screen. Every dismiss path sets it back to null so
     * showPinEntryDialog can build a fresh one.
     */
    private Dialog pinDialog = null;
    /**
     * Set only after AppConfig.isValidCode accepts a scanned code. initEnterPin replaces it with
     * DeviceRepository.SELECTED.
     */
    private String scan_serial = "";
    /**
     * Account email. It is taken lowercased and trimmed from the email dialog, or comes from prefs
     * or from the account-picker result.
     */
    private String correo = "";
    /**
     * The entered PIN. It is set only when exactly 4 characters are confirmed and is cleared
     * whenever the prompt is reopened or cancelled.
     */
    String pinr = "";
    /**
     * Set by bindSyncManager. onDestroy removes syncListener from it, and checkStartState reads it
     * to tell whether a service is already bound.
     */
    private LocalSyncService syncSession = null;
    /**
     * Device node for scan_serial that serverListener watches. connectToServer and the listener
     * keep at most one such reference attached.
     */
    private ReferenceWrapper deviceRef = null;
    /**
     * Set once connectToServer starts watching the device node.
     */
    private boolean listening = false;
    /**
     * Must be registered during construction: AndroidX only accepts registerForActivityResult
     * before the activity reaches STARTED. Every QR result arrives in onScanResult.
     */
    ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onScanResult(result));
    /**
     * -1 until checkDeviceHome answers, then 1 (already linked), 2 (expired) or 3 (denied).
     * continuePending and continueOperation branch on it and ignore -1.
     */
    private int linkResult = -1;
    /**
     * The first back press only shows a toast. The counter is never reset, so any later press
     * finishes the activity.
     */
    public int backPressCount = 0;
    /**
     * Decremented by onSyncEnd when devices exist, and reaching 0 finishes the activity. Example:
     * starting at 4, the third failure leaves 1 and shows the last-attempt label, and the fourth
     * failure ends the screen.
     */
    public int retriesLeft = 4;

    @Override
    protected void onCreate(Bundle b) {
        // Steps run in order: back handling, restore of the saved bundle, pager and adapter,
        // buttons, page listeners, network receiver, dots, auth session, and finally the throttled
        // update check.
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        try {
            // While a step is waiting for the network, back exits at once; otherwise exiting needs
            // a second press.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        if(state.waitNetwork){
                            finish();
                        }else {
                            if (backPressCount == 0) {
                                backPressCount++;
                                Toast.makeText(SplashPhoneKid.this, getString(R.string.pressagain), Toast.LENGTH_SHORT).show();
                            } else {
                                finish();
                            }
                        }
                    } catch (Exception seene) {
                        Log.e("SPK",seene.toString());
                    }
                }
            });
        } catch (Exception ev) {
            Log.d("SPK",ev.toString());
        }

        Locale list = Locale.getDefault();
        String g = list.getISO3Language();
        // Cleared before restoreState, so a null bundle leaves every value empty and a saved
        // bundle overwrites them.
        scan_serial = "";
        correo = "";
        pinr = "";
        waitMailPin = false;
        restoreState(b);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        rootLayout = findViewById(R.id.splashRoot);
        pager = findViewById(R.id.pager);
        // Consent flags are not saved, so after recreation the user must accept terms and privacy
        // again.
        state.pinStepReady=false;
        state.termsAccepted=false;
        state.privacyAccepted=false;
        // Pages call back through this object. The two dialog requests open terms or privacy, and
        // onFlagChanged is read by setStateFlag against the current operation.
        pagerAdapter = new SetupPagerAdapter(getSupportFragmentManager(), new PagerCallbacks() {
            @Override
            public void onPrivacyRequested() {
                showPrivacyDialog();
            }
            @Override
            public void onFlagChanged(boolean value) {
                setStateFlag(value);
            }
            @Override
            public void onTermsRequested() {
                showTermsDialog();
            }
        });
        // Starts in mode 0 before the adapter is attached. refreshUi changes the mode per
        // operation afterwards.
        pager.setPagingEnabled(0);
        pager.setAdapter(pagerAdapter);
        campanya = new AdLoader(this, this);
        syncHelper = new CountedDialog(this,this);
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        b1 = findViewById(R.id.splashBack);
        b1.setOnClickListener(v -> onBackClick(v));
        b3 = findViewById(R.id.geoLast);
        b3.setOnClickListener(actionClickListener);
        b2 = findViewById(R.id.splashNext);
        b2.setOnClickListener(actionClickListener);
        b4 = findViewById(R.id.splashSync);
        b4.setOnClickListener(startClickListener);
        // The pager can ask to exit or to run the current operation's forward step.
        // dispatchStateAction applies the same step-flag gates as the forward button.
        pager.setListener(new PagerListener() {
            @Override
            public void onExitRequested() {
                exitApp();
            }
            @Override
            public void onActionRequested() {
                dispatchStateAction();
            }
        });



        // Drives the background colour and the operation-to-page sync.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels2) {
                // Only while page 7 is dragged toward the next page (offset above 0) does the
                // background turn transparent. Every other scroll position restores the solid
                // colour, and solidBackground prevents setting the same colour on every frame.
                if((i==7) && (positionOffset > 0)){
                    if(solidBackground){
                        pager.setBackgroundColor(Color.TRANSPARENT);
                        solidBackground = false;
                    }
                }else {
                    if(!solidBackground){
                        pager.setBackgroundColor(getResources().getColor(R.color.splash_background));
                        solidBackground = true;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // The user may swipe or a posted switchPage may land here; selectPage updates
                // operation, the dots and the controls either way.
                selectPage(i);
            }
        });

        // The listener is added before the receiver is registered, so the first broadcast already
        // has a listener.
        NetworkReceiver.addListener(connectionListener);
        NetworkReceiver.register(this);

        // createDots ends with selectPage(0), which also runs the first refreshUi.
        createDots();
        // onSuccess shows the offline toast and exits the app 2500 ms later. onSignedIn subscribes
        // this activity as a SyncObserver; a failure there is only logged.
        AuthSyncManager.startSession(SplashPhoneKid.this, new AuthSyncManager.AuthCallback() {
            @Override
            public void onSuccess() {
                SyncHelper.showOfflineToast(SplashPhoneKid.this);
                handler.postDelayed(() -> DialogUtils.exitApp(SplashPhoneKid.this, handler), 2500);
            }

            @Override
            public void onSignedIn() {
                try {
                    AuthSyncManager.addListener(SplashPhoneKid.this, SplashPhoneKid.this);
                } catch (Exception r) {
                    Log.e("SplashPhonekid", r.toString());
                }
            }
        });

        // A stored time of 0 means no check has been made yet.
        long lastUpdate = InterfacePrefs.getInstance(this).getPlayUpdate();
        long currentTime = System.currentTimeMillis();

        // 24*60*60*1000 = 86,400,000 ms, so Play update checks run at most once a day. Example:
        // with a last check at T, a launch at T plus 23 h skips the check and one at T plus 25 h
        // runs it.
        if (lastUpdate == 0 || currentTime > lastUpdate + 24 * 60 * 60 * 1000) {
            checkAppUpdate(AppUpdateHelper.registerUpdateLauncher(this));
        }

    }

    /**
     * Tracks the pager's current background so onPageScrolled only calls setBackgroundColor when
     * the colour actually changes.
     */
    public boolean solidBackground = true;

    /**
     * Finishes the activity via salir.
     */
    private void exitApp() {
        salir(b1);
    }

    /**
     * Runs the forward step for the current operation, but only once that page's step flag is
     * true. Operation 15 always reopens the PIN prompt, operation 0 always goes to the consent
     * page, operation 9 has no action, and unlisted operations are ignored.
     */
    private void dispatchStateAction() {
        switch (state.operation) {
            case 13:
                if (state.pinStepReady && state.termsAccepted && state.privacyAccepted) showTabTwo();
                break;
            case 8:
                if (state.recoverStepDone) openRecoverPin();
                break;
            case 11:
                if (state.recoverStepDone) resetToFirstTab();
                break;
            case 5:
                if (state.termsStepDone) showPinDialog();
                break;
            case 9:
                if (state.pinStepDone) noOp();
                break;
            case 16:
                if (state.pinRecoverReady) showPinRecovery();
                break;
            case 15:
                showPinDialog();
                break;
            case 1:
                if (state.cameraShown) checkCameraPermission();
                break;
            case 2:
                if (state.qrStepDone) refreshAndStart();
                break;
            case 0:
                showTabOne();
                break;
        }
    }

    /**
     * Operation 9 has no forward action.
     */
    private void noOp() {}

    // Avanza a la siguiente pestaña
    private void dispatchCurrentTab() {
        // Goes through switchPage, so the move is posted, and selectPage then updates operation
        // for pages 0, 2 and 3.
        switchPage(pager.getCurrentItem() + 1);
    }

    // Comprueba el registro del dispositivo activo
    private void onSyncDevicesClick(View v) {
        // Unlike syncListener.onReset, an unregistered device here also asks LocalSyncService to
        // refresh its device list, and operation is not set to 17.
        refreshUi();
        InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        DeviceRepository deviceRepo = new DeviceRepository(this);
        String activeDeviceKey = deviceRepo.requestInitDevice(this);
        if (activeDeviceKey.isEmpty()) {
            if (prefs.isInicioPhoneKid()) {
                switchPage(7);
                hideControls();
                showStatusMessage();
            } else {
                openMain();
            }
        } else {
            deviceRepo.selectDevice(activeDeviceKey);
            boolean isRegistered = prefs.isHijoRegisteredDone(activeDeviceKey);
            if (!isRegistered) {
                LocalSyncService syncManager = LocalSyncService.getInstance(this);
                if (syncManager != null) syncManager.refreshDevices(true);
                setLoading(true);
            } else {
                if (prefs.isInicioPhoneKid()) {
                    switchPage(7);
                    hideControls();
                    showStatusMessage();
                } else {
                    openMain();
                }
            }
        }
    }
    /**
     * Click handler of b4.
     */
    private final View.OnClickListener startClickListener = v -> onSyncDevicesClick(v);

    /**
     * Called from onResume whenever no network wait is pending.
     */
    private void runStartCheck() {
        checkStartState();
    }

    // Botón atrás: acción según la operación actual
    private void onBackClick(View v) {
        // Back goes to the previous step: operations 1 and 13 step back toward the start,
        // operations 2 and 3 return to the camera step, and PIN operations 5, 7 and 14 return to
        // the QR page. Operation 15 parks on status page 7 as operation 17, while 0 and any
        // unlisted operation end the session through stopOrExit.
        switch (state.operation) {
            case 0: stopOrExit(); break;
            case 1: showTabOne(); break;
            case 2: showTabTwo(); break;
            case 3: showTabTwo(); break;
            case 5: showTabThree(); break;
            case 6: switchPage(0); refreshUi(); break;
            case 7: showTabThree(); break;
            case 13: showTabZero(); break;
            case 14: showTabThree(); break;
            case 15:
                switchPage(7);
                state.operation = 17;
                hideControls();
                break;
            default: stopOrExit(); break;
        }
    }
    /**
     * Shared by b2 and b3. The forward action depends on operation, and unlisted operations simply
     * move one page on.
     */
    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (state.operation) {
                case 0:
                    showTabOne();
                    break;
                case 1:
                case 13:
                    // From operation 13 with all three consents, showTabTwo sets operation 1 and,
                    // when it changes page, sets cameraShown false. The checkCameraPermission call
                    // below then stops at its cameraShown check, so this click only advances; the
                    // next click at operation 1, after the page reports ready, requests the
                    // permissions.
                    if (state.operation == 13
                            && state.pinStepReady
                            && state.termsAccepted
                            && state.privacyAccepted) {
                        showTabTwo();
                    }
                    checkCameraPermission();
                    break;
                case 2:
                    refreshAndStart();
                    break;
                // Operations 3 and 10 have no forward action.
                case 3:
                case 10:
                    break;
                case 5:
                case 14:
                case 15:
                    showPinDialog();
                    break;
                case 6:
                    switchPage(0);
                    refreshUi();
                    break;
                case 7:
                    stopOrExit();
                    break;
                case 8:
                    openRecoverPin();
                    break;
                case 11:
                    resetToFirstTab();
                    break;
                case 16:
                    showPinRecovery();
                    break;
                default:                             // Avanzar pestaña
                    dispatchCurrentTab();
                    break;
            }
        }
    };

    /**
     * Hides the back button, forward button and dots.
     */
    private void onHideControls(){
        hideControls();
    }

    /**
     * Operation is set before the posted page switch lands, so selectPage(0) finds 0 and keeps it.
     */
    private void resetToFirstTab() {
        state.operation = 0;
        switchPage(0);
    }

    /**
     * Used at operation 2: redraws the controls, then chooses between the email dialog and the
     * camera check.
     */
    private void refreshAndStart(){
        refreshUi();
        startAccountFlow();
    }

    /**
     * Hides the keyboard using the decor view's window token, then sets the soft-input mode so the
     * keyboard stays hidden when a field gets focus. A null InputMethodManager skips only the
     * first step.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    /**
     * Confirm button of the managed-account notice. The first-run flag is written after clearAll
     * so it is not wiped by the clear.
     */
    private void onExitClick(View v) {
        InterfacePrefs.getInstance(this).clearAll();
        InterfacePrefs.getInstance(this).setInicioPhoneKid(true);
        finish();
    }

    /**
     * Does the same as onExitClick when the managed-account notice is dismissed, and ignores
     * failures.
     */
    private void onExitDialogDismiss(DialogInterface dialog) {
        try {
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            prefs.clearAll();
            prefs.setInicioPhoneKid(true);
            finish();
        } catch (Exception e) {
            //
        }
    }

    void refreshUi() {
        try {
            // b2 is hidden first and only operation 2 with the QR step done shows it again.
            b2.setVisibility(View.GONE);
            // For each operation this sets the paging mode, shows b3 only when that step's flag is
            // true, and shows or hides the dots and back button. Operations 3 and 4 leave the dots
            // and back button as they were, and the default case only resets the paging mode. Any
            // exception, such as a missing OptionsFragment, silently skips the rest.
            switch (state.operation) {
                case 0:
                    pager.setPagingEnabled(0);
                    b3.setVisibility(View.VISIBLE);
                    dotsLayout.setVisibility(View.VISIBLE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    pager.setPagingEnabled(0);
                    if (state.cameraShown) {
                        b3.setVisibility(View.VISIBLE);
                    } else {
                        b3.setVisibility(View.GONE);
                    }
                    dotsLayout.setVisibility(View.VISIBLE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    pager.setPagingEnabled(0);
                    if (state.qrStepDone) {
                        b2.setVisibility(View.VISIBLE);
                        b3.setVisibility(View.GONE);
                    } else {
                        b3.setVisibility(View.GONE);
                    }
                    dotsLayout.setVisibility(View.VISIBLE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case -1:
                    pager.setPagingEnabled(0);
                    b3.setVisibility(View.GONE);
                    dotsLayout.setVisibility(View.GONE);
                    b1.setVisibility(View.GONE);
                    break;
                case 3:
                case 4:
                    pager.setPagingEnabled(0);
                    b3.setVisibility(View.GONE);
                    break;
                case 5:
                    pager.setPagingEnabled(0);
                    if (state.termsStepDone) {
                        b3.setVisibility(View.VISIBLE);
                    } else {
                        b3.setVisibility(View.GONE);
                    }
                    dotsLayout.setVisibility(View.VISIBLE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 8:
                case 11:
                    pager.setPagingEnabled(0);
                    if (state.recoverStepDone) {
                        b3.setVisibility(View.VISIBLE);
                    } else {
                        b3.setVisibility(View.GONE);
                    }
                    dotsLayout.setVisibility(View.GONE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    pager.setPagingEnabled(0);
                    b3.setVisibility(View.GONE);
                    dotsLayout.setVisibility(View.VISIBLE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    pager.setPagingEnabled(2);
                    if (state.pinStepReady && state.termsAccepted && state.privacyAccepted) {
                        b3.setVisibility(View.VISIBLE);
                    } else {
                        b3.setVisibility(View.GONE);
                    }
                    // Pushes the consent flags into the page so its checkboxes match state after
                    // dialogs or recreation.
                    OptionsFragment frag13 = (OptionsFragment) pagerAdapter.getFragment(1);
                    frag13.setTermsAccepted(state.termsAccepted);
                    frag13.setPrivacyAccepted(state.privacyAccepted);
                    dotsLayout.setVisibility(View.VISIBLE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    pager.setPagingEnabled(0);
                    b3.setVisibility(View.VISIBLE);
                    dotsLayout.setVisibility(View.GONE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 16:
                    pager.setPagingEnabled(0);
                    if (state.pinRecoverReady) {
                        b3.setVisibility(View.VISIBLE);
                    } else {
                        b3.setVisibility(View.GONE);
                    }
                    dotsLayout.setVisibility(View.GONE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    pager.setPagingEnabled(0);
                    b3.setVisibility(View.GONE);
                    dotsLayout.setVisibility(View.GONE);
                    b1.setVisibility(View.VISIBLE);
                    break;
                default:
                    pager.setPagingEnabled(0);
            }
        } catch (Exception b) {
            //
        }
    }

    /**
     * The check time is stored before the result is inspected, so the 24-hour limit applies
     * whether or not an update exists.
     */
    private void onUpdateInfo(ActivityResultLauncher<IntentSenderRequest> updateLauncher, AppUpdateInfo updateInfo) {
        try {
            InterfacePrefs.getInstance(this).setPlayUpdate(System.currentTimeMillis());
            if (updateInfo == null) {
                Log.i("SplashPhonekid", "gp:update:no available");
            } else {
                Log.i("SplashPhonekid", "gp:update:available:vc:" + updateInfo.availableVersionCode() + ":up:" + updateInfo.updatePriority());
                AppUpdateHelper.startUpdate(this, updateLauncher, updateInfo, true);
            }
        } catch (Exception fcm9) {
            Log.e("SplashPhonekid", "gpuX02", fcm9);
        }
    }

    /**
     * The result arrives asynchronously in onUpdateInfo together with the launcher registered in
     * onCreate.
     */
    private void checkAppUpdate(ActivityResultLauncher<IntentSenderRequest> updateLauncher) {
        try {
            AppUpdateHelper.checkForUpdate(this, updateInfo -> onUpdateInfo(updateLauncher, updateInfo));
        } catch (Exception fcm8) {
            Log.e("SplashPhonekid", "gpuX01", fcm8);
        }
    }

    /**
     * Signs in with correo and Md5Hasher.md5KeyedHash(correo, pinr), so the same mail and PIN
     * always produce the same credential.
     */
    void startLogin() {
        InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        try {
            AuthSyncManager.signInWithCallback(this, correo, Md5Hasher.md5KeyedHash(correo, pinr), new AuthSyncManager.AuthCallback() {
                @Override
                public void onSuccess() {
                    resetPinHelper();
                    flag_pin2 = true;
                    state.operation = 5;
                    if (flag_pin) {
                        finish();
                    } else {
                        showPinEntryDialog();
                    }
                }
                @Override
                public void onSignedIn() {
                    hideControls();
                    prefs.setAccountName(correo);
                    prefs.setPin(pinr);
                    startSync();
                }
            });
        } catch (Exception ex) {
            Log.d("SplashPhonekid", ex.toString());
        }
    }

    /**
     * startSession closes syncHelper first. campanya is then shown when the activity is resumed or
     * force is true, and any exception is ignored.
     */
    void setLoading(boolean force){
        try{
            startSession();
            if((state.resumed)||(force)){
                campanya.show();
            }
        }catch (Exception e){
            //
        }
    }

    private void requestCameraPermission() {
        try {
            // Operation 3 is set before the permission check. onRequestPermissionsResult only acts
            // at operation 1, so a grant given here does not start the scan by itself.
            state.operation = 3;
            refreshUi();
            int lc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (lc != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10001);
            } else {
                startQrScan();
            }
        } catch (Exception sdc) {
            //
        }
    }

    /**
     * Returns true when a network wait was pending, which tells onResume to skip its normal start
     * check. Online: the wait ends and the main screen opens. Offline: stopSync shows the offline
     * dialog and the wait stays. Exceptions return false.
     */
    private boolean resumePendingNetwork() {
        try {
            if (state.waitNetwork) {
                if (NetworkReceiver.isOnline(SplashPhoneKid.this)) {
                    state.waitNetwork = false;
                    bindSyncManager();
                    openMain();
                } else {
                    stopSync();
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void onConnectionChanged(boolean connected) {
        try {
            // Moved onto the UI thread because the handling changes views and dialogs.
            runOnUiThread(() -> applyNetworkState(connected));
        } catch (Exception e) {
            //
        }
    }

    /**
     * Connected: closes the offline dialog and, if a step was deferred, runs it (setLoading, bind,
     * openMain). Disconnected: stopSync shows the offline dialog.
     */
    private void applyNetworkState(boolean connected) {
        try {
            if (connected) {
                startSession();
                if (state.waitNetwork) {
                    state.waitNetwork = false;
                    setLoading(false);
                    bindSyncManager();
                    openMain();
                }
            } else {
                stopSync();
            }
        } catch (Exception e2) {
            //
        }
    }

    /**
     * Parks on page 4 with the controls hidden. If the first-run flag is cleared, it then makes
     * sure a sync service is running.
     */
    private void checkDeviceStatus(){
        try {
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            switchPage(4);
            hideControls();
            resetPinHelper();
            refreshUi();
            if(!prefs.isInicioPhoneKid()) {
                // bindSyncManager returns false when a LocalSyncService instance already exists.
                // That instance is asked to tryStart, and if it cannot start, the stored mail and
                // PIN sign in again.
                if (!bindSyncManager()) {
                    LocalSyncService syncManager = LocalSyncService.getInstance(this);
                    if (syncManager != null) {
                        if (!syncManager.tryStart()) {
                            AuthSyncManager.signIn(this, correo, Md5Hasher.md5KeyedHash(correo, pinr));
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.d("SplashPhonekid", Log.getStackTraceString(e));
        }
    }

    private final Runnable statusCheckRunnable = this::runStatusCheck;
    /**
     * Only closes the syncHelper dialog. It is called on resume, on pause, from setLoading and
     * when the connection returns.
     */
    private void startSession() {
        try {
            syncHelper.dismiss(true);
        } catch (Exception b) {
            //
        }
    }

    /**
     * Keeps operation in step with the page the user is on: page 0 gives 0 (except while -1), page
     * 2 gives 1 and clears cameraShown, page 3 gives 2 and clears qrStepDone. The change is made
     * only when operation differs, so selecting the same step again keeps its flag.
     */
    private void selectPage(int i) {
        try {
            switch (i) {
                case 0:
                    if (state.operation != -1) state.operation = 0;
                    break;
                case 2:
                    if (state.operation != 1) {
                        state.operation = 1;
                        state.cameraShown = false;
                    }
                    break;
                case 3:
                    if (state.operation != 2) {
                        state.operation = 2;
                        state.qrStepDone = false;
                    }
                    break;
            }

            // Colours the eight dots for pages 0 to 8. Page 8 matches no dot, so all are dimmed,
            // and pages 9 and 10 leave the dots as they were. Example: i = 3 gives dot 3 the
            // current colour and dims the rest, while dot 0 uses the first-page colour when page 0
            // is selected. If dotsLayout has fewer than 8 children, the exception skips the
            // refreshUi below.
            if (i < 9) {
                for (int j = 0; j < 8; j++) {
                    ImageView imageView = (ImageView) dotsLayout.getChildAt(j);
                    if (j == i) {
                        if (j < 1) {
                            imageView.setColorFilter(getResources().getColor(R.color.dot_first));
                        } else {
                            imageView.setColorFilter(getResources().getColor(R.color.dot_current));
                        }
                    } else {
                        imageView.setColorFilter(getResources().getColor(R.color.dot_other));
                    }
                }
            }

            refreshUi();
        } catch (Exception b) {
            //
        }
    }

    /**
     * Builds the eight dots that selectPage expects, then selects page 0.
     */
    private void createDots() {
        try {
            dotsLayout = findViewById(R.id.dots);
            int resizeDegree = 5;
            float scale = getResources().getDisplayMetrics().density;
            // Converts 5 dp to pixels, rounding to the nearest whole pixel. Example: density 2.0
            // gives 10.5, stored as 10; density 3.0 gives 15.5, stored as 15.
            int dpAsPixels = (int) (resizeDegree * scale + 0.5f);
            for (int j = 0; j < 8; j++) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.splash_dot);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);
                imageView.setPadding(dpAsPixels, 0, dpAsPixels, 0);
                dotsLayout.addView(imageView);
            }
            selectPage(0);
        } catch (Exception b) {
            //
        }
    }

    /**
     * Pages report whether their step is complete, and the meaning depends on operation. refreshUi
     * runs only when the stored flag actually changes. Unlisted operations ignore the report.
     */
    private void setStateFlag(boolean y) {
        try {
            switch (state.operation) {
                // With no break, operation 13 falls through, so one report sets both pinStepReady
                // and cameraShown.
                case 13:
                    if (state.pinStepReady != y) {
                        state.pinStepReady = y;
                        refreshUi();
                    }
                    // también actualiza el indicador de cámara
                case 1:
                    if (state.cameraShown != y) {
                        state.cameraShown = y;
                        refreshUi();
                    }
                    break;
                case 2:
                    if (state.qrStepDone != y) {
                        state.qrStepDone = y;
                        refreshUi();
                    }
                    break;
                case 5:
                    if (state.termsStepDone != y) {
                        state.termsStepDone = y;
                        refreshUi();
                    }
                    break;
                case 9:
                    if (state.pinStepDone != y) {
                        state.pinStepDone = y;
                        refreshUi();
                    }
                    break;
                case 8:
                case 11:
                    if (state.recoverStepDone != y) {
                        state.recoverStepDone = y;
                        refreshUi();
                    }
                    break;
                case 16:
                    if (state.pinRecoverReady != y) {
                        state.pinRecoverReady = y;
                        refreshUi();
                    }
                    break;
            }
        } catch (Exception r) {
            //
        }
    }

    /**
     * Clears scanning so startQrScan can launch again, and returns to operation 2 on the QR page.
     */
    void resetToQrScan() {
        state.scanning = false;
        state.operation = 2;
        refreshUi();
    }

    /**
     * When a device key is pending it only selects that device and stays on this screen. With an
     * empty key it starts Main2Activity in a cleared task, so the setup screen leaves the back
     * stack. state.launched makes that start happen only once, even when network and listener
     * callbacks both arrive.
     */
    void openMain() {
        try {
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            DeviceRepository deviceRepo = new DeviceRepository(this);
            String key = deviceRepo.requestInitDevice(this);

            if (!key.isEmpty()) {

                refreshUi();
                deviceRepo.selectDevice(key);
                prefs.isHijoRegisteredDone(key);
            } else {
                if (!state.launched) {
                    state.launched = true;
                    LocalSyncService.setRedirectBlocked(false);
                    bindSyncManager();
                    Intent intent = new Intent(SplashPhoneKid.this, Main2Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    finish();
                }

            }

        } catch (Exception ex) {
            Log.d("SplashPhonekid", ex.toString());
        }

    }

    /**
     * Fired when 10 s pass without the device node answering. It reconnects, which schedules the
     * next timeout.
     */
    private void onConnectTimeout() {
        try {
            connectToServer();
        } catch (Exception r) {
            Log.d("SplashPhonekid", r.toString());
        }
    }
    /**
     * Needs a scanned serial; with an empty one nothing is watched and no timeout is scheduled.
     */
    void connectToServer() {
        try {
            listening = true;
            if (!scan_serial.isEmpty()) {

                // Detaches the previous listener first, so only one device node is watched at a
                // time.
                if (deviceRef != null) {
                    deviceRef.removeValueListener(serverListener);
                    deviceRef = null;
                }
                deviceRef = DatabasePaths.getDevicesRef(scan_serial);
                deviceRef.addValueListenerSynced(serverListener);
                // Cancelar timeout anterior antes de programar uno nuevo al reconectar
                handler.removeCallbacks(connectTimeoutRunnable);
                // 10000 ms after the last (re)connect without data, onConnectTimeout retries.
                handler.postDelayed(connectTimeoutRunnable, 10000);
            }
        } catch (Exception r) {
            Log.d("SplashPhonekid", r.toString());
        }
    }

    /**
     * Runs checkDeviceStatus and ignores any exception.
     */
    private void runStatusCheck() {
        try {
            checkDeviceStatus();
        } catch (Exception b) {
            //
        }
    }

    /**
     * Posted by connectToServer and serverListener. It is removed when data arrives and in
     * onDestroy.
     */
    private final Runnable connectTimeoutRunnable = this::onConnectTimeout;

    /**
     * Opens the recovery dialog with flag true.
     */
    private void openRecoverPin() {
        showRecoverPinDialog(true);
    }

    /**
     * Builds at most one recovery dialog at a time. flag is passed through to onConfirmPinClick,
     * and the cancel button and the dismiss listener free the field for the next call.
     */
    public void showRecoverPinDialog(boolean flag) {
        if (recoverDialog == null) {
            resetPinHelper();
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            recoverDialog = new Dialog(this);
            if (recoverDialog.getWindow() != null) {
                recoverDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            recoverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            recoverDialog.setCancelable(true);
            recoverDialog.setContentView(R.layout.dialog_recover);

            TextView yt = recoverDialog.findViewById(R.id.title);
            yt.setVisibility(View.GONE);

            TextView yt1 = recoverDialog.findViewById(R.id.message);
            yt1.setText(R.string.recover_message);

            EditText submitted_email = recoverDialog.findViewById(R.id.recoverEmail);
            ImageButton bta = recoverDialog.findViewById(R.id.confirm);
            bta.setOnClickListener(v -> onConfirmPinClick(prefs, submitted_email, flag, v));
            ImageButton btc = recoverDialog.findViewById(R.id.cancel);

            DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(this, R.color.colorDialogButton));
            DrawableCompat.setTint(btc.getDrawable(), ContextCompat.getColor(this, R.color.colorDialogButton));
            btc.setOnClickListener(v -> onDismissRecoverDialog(v));
            recoverDialog.setOnDismissListener(dialog -> onRecoverDialogDismiss(dialog));
            recoverDialog.show();
        }
    }

    /**
     * Asks for the account email. The dialog is built inside reset() of a NotificationSource
     * passed to SyncHelper.runWhenOnline, and isReady() only returns false. The dialog is built
     * only while emailDialog is null, so repeated calls do not stack dialogs.
     */
    private void showSerialEntryDialog() {

        NotificationSource positiveCallback = new NotificationSource() {
            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public boolean isHandled(int category) {
                return ItemFilter.accepts(this, category);
            }

            @Override
            public void reset() {
                replacePinDialog(emailDialog);

                if (emailDialog == null) {
                    emailDialog = new Dialog(SplashPhoneKid.this);
                    emailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    emailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    emailDialog.setCancelable(true);
                    emailDialog.setContentView(R.layout.dialog_input_box);
                    TextView yt = emailDialog.findViewById(R.id.title);
                    yt.setText(R.string.email_dialog_title);

                    TextView yt1 = emailDialog.findViewById(R.id.message);
                    yt1.setVisibility(View.GONE);

                    EditText editText_serial_one = emailDialog.findViewById(R.id.nameTb);
                    editText_serial_one.setText(InterfacePrefs.getInstance(SplashPhoneKid.this).getAccountName());

                    ImageButton bta = emailDialog.findViewById(R.id.confirm);
                    bta.setOnClickListener(v -> onEmailAccept(editText_serial_one, v));
                    ImageButton btc = emailDialog.findViewById(R.id.cancel);


                    DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));
                    DrawableCompat.setTint(btc.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));

                    btc.setOnClickListener(v -> onEmailCancel(v));

                    emailDialog.show();
                }
            }

            // The dialog is closed before validation. Input is lowercased and trimmed; empty or
            // invalid input reopens the dialog through the same online path. A valid email is
            // stored, then the camera permission is requested, or the scan starts if it is already
            // granted.
            private void onEmailAccept(EditText editText_serial_one, View v) {
                try {
                    if (emailDialog != null) {
                        emailDialog.dismiss();
                    }
                    emailDialog = null;

                    if (!editText_serial_one.getText().toString().toLowerCase().trim().isEmpty()) {
                        boolean emailIsCorrect = DialogUtils.isValidEmail(editText_serial_one.getText().toString().toLowerCase().trim());

                        if (emailIsCorrect) {

                            correo = editText_serial_one.getText().toString().toLowerCase().trim();
                            InterfacePrefs.getInstance(SplashPhoneKid.this).setAccountName(correo);

                            int lc = ContextCompat.checkSelfPermission(SplashPhoneKid.this, Manifest.permission.CAMERA);


                            if (lc != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SplashPhoneKid.this, new String[]{Manifest.permission.CAMERA}, 10001);
                            } else {
                                runOnUiThread(() -> startQrScan());

                            }

                        } else {
                            showSerialEntryDialog();

                        }

                    } else {
                        showSerialEntryDialog();
                    }
                } catch (Exception b) {
                    try {
                        if (emailDialog != null) {
                            emailDialog.dismiss();
                        }
                    } catch (Exception ex) {}
                    emailDialog = null;
                }
            }

            // Returns to the QR-page operation. b2 is shown after refreshUi, which would otherwise
            // hide it unless the QR step is done, so the user can start again.
            private void onEmailCancel(View v) {
                try {
                    if (emailDialog != null) {

                        state.operation = 2;
                        refreshUi();
                        b2.setVisibility(View.VISIBLE);
                        emailDialog.dismiss();
                    }
                } catch (Exception b) {
                    //
                }
                emailDialog = null;
            }
        };

        SyncHelper.runWhenOnline(SplashPhoneKid.this, positiveCallback);

    }

    /**
     * Asks checkDeviceHome about correo and scan_serial with loading shown. Each outcome hops to
     * the UI thread, and nothing runs once the activity is finishing. Error parks on operation 7
     * with the offline toast, success, limit and blocked start watching the node and show pages 9,
     * 8 and 10, and denied, expired and already-linked record linkResult and continue through
     * continuePending.
     */
    private void startDeviceRegistration() {
        state.operation = 5;

        setLoading(true);
        InterfacePrefs prefs = InterfacePrefs.getInstance(SplashPhoneKid.this);
        try {
            CloudFunctions.checkDeviceHome(SplashPhoneKid.this, correo, scan_serial, new CloudFunctions.DeviceHomeCallback() {
                @Override
                public void onError() {
                    if (!isFinishing())
                        runOnUiThread(() -> handleError());
                }

                @Override
                public void onSuccess() {
                    if (!isFinishing())
                        runOnUiThread(() -> handleSuccess());
                }

                @Override
                public void onDenied() {
                    if (!isFinishing())
                        runOnUiThread(() -> handleDenied(prefs));
                }

                @Override
                public void onBlocked() {
                    if (!isFinishing())
                        runOnUiThread(() -> handleBlocked());
                }

                @Override
                public void onLimit() {
                    if (!isFinishing())
                        runOnUiThread(() -> handleLimit());
                }

                @Override
                public void onExpired() {
                    if (!isFinishing())
                        runOnUiThread(() -> handleExpired(prefs));
                }

                @Override
                public void onAlreadyLinked() {
                    if (!isFinishing())
                        runOnUiThread(() -> handleAlreadyLinked(prefs));
                }

                private void handleError() {
                    resetPinHelper();
                    state.operation = 7;
                    refreshUi();
                    SyncHelper.showOfflineToast(SplashPhoneKid.this);
                }

                private void handleSuccess() {
                    resetPinHelper();
                    connectToServer();
                    state.operation = 7;
                    switchPage(9);
                    refreshUi();
                }

                private void handleLimit() {
                    resetPinHelper();
                    connectToServer();
                    state.operation = 7;
                    switchPage(8);
                    refreshUi();
                }

                private void handleDenied(InterfacePrefs interfacePrefs) {
                    linkResult = 3;
                    interfacePrefs.setIsNewUser(false);
                    SplashPhoneKid.actualizar = false;
                    continuePending();
                }

                private void handleBlocked() {
                    resetPinHelper();
                    connectToServer();
                    state.operation = 7;
                    switchPage(10);
                    refreshUi();
                }

                private void handleExpired(InterfacePrefs interfacePrefs) {
                    linkResult = 2;
                    interfacePrefs.setIsNewUser(false);
                    actualizar = false;
                    continuePending();
                }

                private void handleAlreadyLinked(InterfacePrefs interfacePrefs) {
                    linkResult = 1;
                    interfacePrefs.setIsNewUser(true);
                    actualizar = true;
                    continuePending();
                }
            });
        } catch (Exception d) {
            Log.d("SplashPhonekid", d.toString());
        }
    }


    /**
     * Callers set operation before calling, since this only clears the PIN, releases campanya and
     * moves to page 5.
     */
    void resetPinAndShow() {
        pinr = "";
        resetPinHelper();
        switchPage(5);
        refreshUi();
    }

    /**
     * Needs an email; without one it only releases campanya. Otherwise checkDeviceSerial runs for
     * scan_serial through the online helper. Error parks on operation 7, pending and requested
     * start watching the node on page 8, and registered moves to operation 9 and checks the device
     * status.
     */
    private void startSync() {
        try {
            resetPinHelper();
            if (!correo.isEmpty()) {
                setLoading(true);
                SyncHelper.runWhenOnline(SplashPhoneKid.this, new NotificationSource() {
                    private void onReady() {
                        resetPinHelper();
                    }

                    @Override
                    public boolean isReady() {
                        if (!isFinishing()) {
                            runOnUiThread(() -> onReady());
                        }
                        return false;
                    }

                    @Override
                    public boolean isHandled(int category) {
                        return ItemFilter.accepts(this, category);
                    }

                    @Override
                    public void reset() {
                        CloudFunctions.checkDeviceSerial(SplashPhoneKid.this, scan_serial, new CloudFunctions.SerialCheckCallback() {
                            private void handleError() {
                                resetPinHelper();
                                state.operation = 7;
                                refreshUi();
                                SyncHelper.showOfflineToast(SplashPhoneKid.this);
                            }

                            private void handlePending() {
                                resetPinHelper();
                                connectToServer();
                                state.operation = 7;
                                switchPage(8);
                                refreshUi();
                            }

                            private void handleRequested() {
                                resetPinHelper();
                                connectToServer();
                                state.operation = 7;
                                switchPage(8);
                                refreshUi();
                            }

                            private void handleRegistered() {
                                state.operation = 9;
                                resetPinHelper();
                                checkDeviceStatus();
                            }

                            @Override
                            public void onError() {
                                if (!isFinishing())
                                    runOnUiThread(() -> handleError());
                            }

                            @Override
                            public void onPending() {
                                if (!isFinishing())
                                    runOnUiThread(() -> handlePending());
                            }

                            @Override
                            public void onRequested() {
                                if (!isFinishing())
                                    runOnUiThread(() -> handleRequested());
                            }

                            @Override
                            public void onRegistered() {
                                if (!isFinishing())
                                    runOnUiThread(() -> handleRegistered());
                            }
                        });
                    }
                });
            } else if (!isFinishing()) {
                runOnUiThread(() -> resetPinHelperOnMain());
            }
        } catch (Exception e) {
            Log.d("SplashPhonekid", e.toString());
        }
    }

    /**
     * Runs after a QR code is accepted. An existing session goes straight to the serial check as
     * operation 5; without one, checkDeviceHome decides the path.
     */
    private void startRegistration() {
        try {

            if (AuthSyncManager.hasSession()) {
                state.operation = 5;
                startSync();
            } else {
                startDeviceRegistration();
            }
        }catch (Exception e) {
            Log.d("SplashPhonekid", e.toString());
        }
    }

    /**
     * flag_pin2 asks for another PIN round, and showPinEntryDialog turns it into flag_pin with the
     * last-attempt title. A further failure while flag_pin is set finishes the activity. Neither
     * flag is cleared otherwise.
     */
    boolean flag_pin = false;
    boolean flag_pin2 = false;
    /**
     * State changes only when the options page exists. The dialog is always closed, so a missing
     * page means the choice is lost.
     */
    private void onAcceptTermsClick(Dialog dialog, View v) {
        try {
            OptionsFragment optionsFragment = (OptionsFragment) pagerAdapter.getFragment(1);
            if (optionsFragment != null) {
                optionsFragment.setTermsAccepted(true);
                state.termsAccepted = true;
                refreshUi();
            }
            dialog.dismiss();
        } catch (Exception e4) {
            //
        }
    }

    /**
     * Records the refusal so the forward button stays hidden at operation 13.
     */
    private void onDeclineTermsClick(Dialog dialog, View v) {
        try {
            OptionsFragment optionsFragment = (OptionsFragment) pagerAdapter.getFragment(1);
            if (optionsFragment != null) {
                optionsFragment.setTermsAccepted(false);
                state.termsAccepted = false;
                refreshUi();
            }
            dialog.dismiss();
        } catch (Exception e4) {
            //
        }
    }
    /**
     * Same pattern as onAcceptTermsClick for the privacy checkbox.
     */
    private void onAcceptPrivacyClick(Dialog dialog, View v) {
        try {
            OptionsFragment optionsFragment = (OptionsFragment) pagerAdapter.getFragment(1);
            if (optionsFragment != null) {
                optionsFragment.setPrivacyAccepted(true);
                state.privacyAccepted = true;
                refreshUi();
            }
            dialog.dismiss();
        } catch (Exception e4) {
            //
        }
    }

    /**
     * Records the privacy refusal, which keeps the consent step incomplete.
     */
    private void onDeclinePrivacyClick(Dialog dialog, View v) {
        try {
            OptionsFragment optionsFragment = (OptionsFragment) pagerAdapter.getFragment(1);
            if (optionsFragment != null) {
                optionsFragment.setPrivacyAccepted(false);
                state.privacyAccepted = false;
                refreshUi();
            }
            dialog.dismiss();
        } catch (Exception e4) {
            //
        }
    }

    /**
     * Not cancelable, so the user has to press accept or decline. Two string resources are joined
     * and rendered as HTML.
     */
    private void showTermsDialog() {
        final Dialog terms = new Dialog(SplashPhoneKid.this);
        try {
            terms.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception r) {
            Log.d("SplashPhonekid", Log.getStackTraceString(r));
        }
        terms.requestWindowFeature(Window.FEATURE_NO_TITLE);
        terms.setCancelable(false);
        terms.setContentView(R.layout.dialog_terms);

        TextView turl = terms.findViewById(R.id.dialogTitle);
        turl.setVisibility(View.GONE);

        String sd = getResources().getString(R.string.terms_text_1) + getResources().getString(R.string.terms_text_2);
        HtmlTextView be = terms.findViewById(R.id.htmlText);
        be.setHtml(sd);

        ImageButton bta = terms.findViewById(R.id.confirm);
        bta.setOnClickListener(v -> onAcceptTermsClick(terms, v));
        ImageButton btc = terms.findViewById(R.id.cancel);

        DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));
        DrawableCompat.setTint(btc.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));

        btc.setOnClickListener(v -> onDeclineTermsClick(terms, v));

        btc.setVisibility(View.VISIBLE);
        terms.show();
    }
    /**
     * Same layout and pattern as the terms dialog, built from four privacy string parts.
     */
    private void showPrivacyDialog() {
        final Dialog terms = new Dialog(SplashPhoneKid.this);
        try {
            terms.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception r) {
            Log.d("SplashPhonekid", Log.getStackTraceString(r));
        }
        terms.requestWindowFeature(Window.FEATURE_NO_TITLE);
        terms.setCancelable(false);
        terms.setContentView(R.layout.dialog_terms);

        TextView turl = terms.findViewById(R.id.dialogTitle);
        turl.setVisibility(View.GONE);

        String sd = getResources().getString(R.string.privacy_text_1) + getResources().getString(R.string.privacy_text_2) +
                getResources().getString(R.string.privacy_text_3) + getResources().getString(R.string.privacy_text_4);
        HtmlTextView be = terms.findViewById(R.id.htmlText);
        be.setHtml(sd);

        ImageButton bta = terms.findViewById(R.id.confirm);
        bta.setOnClickListener(v -> onAcceptPrivacyClick(terms, v));
        ImageButton btc = terms.findViewById(R.id.cancel);

        DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));
        DrawableCompat.setTint(btc.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));

        btc.setOnClickListener(v -> onDeclinePrivacyClick(terms, v));

        btc.setVisibility(View.VISIBLE);
        terms.show();
    }


    /**
     * Confirm button of recoverPinRegister: closes the dialog, shows campanya and links the
     * scanned serial with flag true.
     */
    private void repinClearDialog(Dialog dialog, View view) {
        try {
            dialog.dismiss();
        } catch (Exception ed) {
            //
        }
        try {
            campanya.show();
            connectDevice(scan_serial, correo, true);

        } catch (Exception sdc) {
            //
        }
    }

    /**
     * Only closes the email-mismatch notice.
     */
    private static void repinClearDialogA(Dialog dialog, View view) {
        try {
            dialog.dismiss();
        } catch (Exception ed) {
            //
        }
    }

    /**
     * Cancel of recoverPinRegister only closes the dialog.
     */
    private static void repinClearDialogB(Dialog dialog, View view) {
        try {
            dialog.dismiss();
        } catch (Exception ed) {
            //
        }
    }

    /**
     * The email prompt currently open. replacePinDialog, the dialog's own buttons and onDestroy
     * close it.
     */
    private Dialog emailDialog = null;

    /**
     * Run on every resume. With no serial, email or PIN yet, it resumes from the auth session or
     * routes operation to its page. Mid-flow it only redraws the controls.
     */
    private void checkStartState() {
        try {
            if ((scan_serial.isEmpty()) && (correo.isEmpty()) && (pinr.isEmpty())) {
                // A service is already bound, so only an active session matters, and onSyncStart
                // decides from there.
                if (syncSession != null) {
                    if (AuthSyncManager.hasSession()) {
                        onSyncStart();
                    }
                } else {

                    // With a session and stored devices, it opens the main screen when the
                    // first-run flag is cleared and an existing service is found, or marks
                    // operation 10 for the status page. With no devices it calls refreshClient.
                    if (AuthSyncManager.hasSession()) {
                        state.authDone = true;
                        DeviceRepository deviceRepo2 = new DeviceRepository(SplashPhoneKid.this);
                        if (!deviceRepo2.isEmpty()) {
                            boolean x = InterfacePrefs.getInstance(this).isInicioPhoneKid();
                            if (!x) {
                                if (!bindSyncManager()) {
                                    openMain();
                                }
                            }else{
                                state.operation = 10;
                            }
                        }else{
                            AuthSyncManager.refreshClient();
                        }
                    }
                    switch (state.operation) {
                        case 0:
                            switchPage(0);
                            onHideControls();
                            // Operation 0 re-arms the startup poll 5 s later and -1 re-arms it 2 s
                            // later. The callback is removed before each post, so only one poll is
                            // ever pending.
                            handler.removeCallbacks(checkRunnable);
                            handler.postDelayed(checkRunnable, 5000);
                            break;
                        case 1:
                            switchPage(2);
                            refreshUi();
                            break;
                        case 2:
                            switchPage(3);
                            refreshUi();
                            break;
                        case 5:
                            switchPage(5);
                            refreshUi();
                            break;
                        case 10:
                            switchPage(7);
                            hideControls();
                            showStatusMessage();
                            break;
                        case 13:
                            switchPage(1);
                            refreshUi();
                            break;
                        case 6:
                            onHideControls();
                            refreshUi();
                            break;
                        case 14:
                            switchPage(5);
                            refreshUi();
                            break;
                        case -1:
                            onHideControls();
                            handler.removeCallbacks(checkRunnable);
                            handler.postDelayed(checkRunnable, 2000);
                            break;
                    }
                }
            } else {
                switch (state.operation) {
                    case 0:
                    case 2:
                        refreshUi();
                        break;
                    case 5:
                    case 14:
                        // PIN operations clear any PIN left over from before the pause, so it has
                        // to be entered again.
                        pinr = "";
                        refreshUi();
                        break;
                    case 6:
                        onHideControls();
                        break;
                }
            }
            // A pending mail PIN overrides every branch above and jumps to the PIN page as
            // operation 15.
            if (waitMailPin) {
                state.operation = 15;
                resetPinAndShow();
            }
        } catch (Exception e) {
            Log.e("SplashPhonekid", e.toString());
        }
    }

    /**
     * Runs ParentLinkCallback for the given serial and email through the online helper. Exceptions
     * are only logged.
     */
    private void connectDevice(String epe, String em, boolean flag) {
        try {
            SyncHelper.runWhenOnline(SplashPhoneKid.this, new ParentLinkCallback(SplashPhoneKid.this, em, epe, flag));
        } catch (Exception ev) {
            Log.d("SplashPhonekid", ev.toString());
        }
    }

    /**
     * Same wrapper pattern with ValidateCallback, used after PIN entry at operations 14 and 15.
     */
    private void linkDevice(String epe, String em, boolean flag) {
        try {
            SyncHelper.runWhenOnline(SplashPhoneKid.this, new ValidateCallback(SplashPhoneKid.this, em, epe, flag));
        } catch (Exception ev) {
            Log.d("SplashPhonekid", ev.toString());
        }
    }

    /**
     * Links the currently selected device to the given email, with loading shown first.
     */
    public void registerSerial(String email, boolean flag) {
        setLoading(true);
        SyncHelper.runWhenOnline(SplashPhoneKid.this, new NotificationSource() {
            @Override
            public boolean isReady() {
                resetPinHelper();
                return false;
            }

            @Override
            public boolean isHandled(int category) {
                return ItemFilter.accepts(this, category);
            }

            @Override
            public void reset() {
                connectDevice(DeviceRepository.SELECTED, email, false);
            }
        });
    }

    /**
     * Called after PIN entry for operations other than 14 and 15. linkResult 1 creates the parent
     * user, 2 and 3 sign in with the PIN, and -1 only leaves loading shown.
     */
    private void continueOperation() {
        state.operation = 5;
        setLoading(true);
        try {
            switch (linkResult) {
                case 1:
                    syncDevice();
                    break;
                case 2:
                case 3:
                    startLogin();
                    break;
            }
        } catch (Exception d) {
            Log.d("SplashPhonekid", d.toString());
        }
    }

    /**
     * Creates the parent user from correo, pinr and scan_serial. Already-exists and PIN-mismatch
     * park on page 8 watching the node, limit-reached moves to operation 8, invalid-input follows
     * the last-attempt PIN logic, PIN-required signs in, and not-found, expired and success only
     * release campanya.
     */
    private void syncDevice() {
        SyncHelper.runWhenOnline(SplashPhoneKid.this, new NotificationSource() {
            @Override
            public boolean isReady() {
                if (!isFinishing()) {
                    runOnUiThread(() -> onReady());
                }
                return false;
            }

            @Override
            public boolean isHandled(int category) {
                return ItemFilter.accepts(this, category);
            }

            @Override
            public void reset() {
                if (!correo.isEmpty()) {
                    CloudFunctions.createParentUser(SplashPhoneKid.this, correo, pinr, scan_serial, new CloudFunctions.ParentUserCallback() {
                        @Override
                        public void onError() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleError());
                        }

                        @Override
                        public void onSuccess() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleSuccess());
                        }

                        @Override
                        public void onAlreadyExists() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleAlreadyExists());
                        }

                        @Override
                        public void onInvalidInput() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleInvalidInput());
                        }

                        @Override
                        public void onNotFound() {
                            if (!isFinishing())
                                runOnUiThread(() -> resetPinHelper());
                        }

                        @Override
                        public void onLimitReached() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleLimitReached());
                        }

                        @Override
                        public void onPinMismatch() {
                            if (!isFinishing())
                                runOnUiThread(() -> handlePinMismatch());
                        }

                        @Override
                        public void onPinRequired() {
                            if (!isFinishing())
                                runOnUiThread(() -> startLogin());
                        }

                        @Override
                        public void onExpired() {
                            if (!isFinishing())
                                runOnUiThread(() -> resetPinHelper());
                        }

                        private void handleError() {
                            resetPinHelper();
                            state.operation = 7;
                            refreshUi();
                            SyncHelper.showOfflineToast(SplashPhoneKid.this);
                        }

                        private void handleSuccess() {
                            resetPinHelper();
                        }

                        private void handleAlreadyExists() {
                            resetPinHelper();
                            connectToServer();
                            state.operation = 7;
                            switchPage(8);
                            refreshUi();
                        }

                        private void handleLimitReached() {
                            resetPinHelper();
                            state.operation = 8;
                            connectToServer();
                            refreshUi();
                        }

                        private void handleInvalidInput() {
                            resetPinHelper();
                            flag_pin2 = true;
                            state.operation = 5;
                            if (flag_pin) {
                                finish();
                            } else {
                                showPinEntryDialog();
                            }
                        }

                        private void handlePinMismatch() {
                            resetPinHelper();
                            connectToServer();
                            state.operation = 7;
                            switchPage(8);
                            refreshUi();
                        }
                    });
                } else {
                    if (!isFinishing()) {
                        runOnUiThread(() -> onNoAccount());
                    }
                }
            }

            private void onReady() {
                resetPinHelper();
            }

            private void onNoAccount() {
                resetPinHelper();
            }
        });
    }

    /**
     * -1 is Activity.RESULT_OK, so the data Intent carries the code.
     */
    private void onScanResult(ActivityResult activityResult) {
        int rc = activityResult.getResultCode();
        if (rc == -1) {
            Intent data = activityResult.getData();
            onScanIntentResult(data);
        } else if (rc == 100) {
            state.scanning = false;
            new DialogSerial(SplashPhoneKid.this).show(new ScanResultListener(SplashPhoneKid.this));
        } else {
            resetToQrScan();
        }
    }

    /**
     * scanning is cleared before the extra is read, so both the valid and the retry path can
     * launch the scanner again.
     */
    private void onScanIntentResult(Intent data) {
        state.scanning = false;
        String sc = null;
        if (data != null) {
            sc = data.getStringExtra("codeqr");
        }
        if (sc != null) {
            applyQrSerial(sc);
        } else {
            resetToQrScan();
        }
    }

    /**
     * Only a code accepted by AppConfig.isValidCode becomes scan_serial. Otherwise a toast is
     * shown and the scanner reopens at once.
     */
    void applyQrSerial(String code) {
        boolean isApp = AppConfig.isValidCode(this, code);
        if (isApp) {
            scan_serial = code;
            startRegistration();
        } else {
            Toast.makeText(this, getString(R.string.invalid_code), Toast.LENGTH_SHORT).show();
            startQrScan();
        }
    }

    public void startQrScan() {
        // Prevents a second CaptureActivity while one is open. Every result path clears the flag.
        if (state.scanning) return;
        state.scanning = true;
        state.operation = 3;
        Intent i = new Intent(SplashPhoneKid.this, CaptureActivity.class);
        scanLauncher.launch(i);
    }



    /**
     * With a session and a known email it reloads the email from prefs and requests the camera at
     * operation 3. Otherwise it asks for the email at operation 4. The non-empty check reads
     * correo before the reload replaces it.
     */
    public void startAccountFlow() {
        if (AuthSyncManager.hasSession()) {
            if (!correo.isEmpty()) {
                state.operation = 3;
                refreshUi();
                correo = InterfacePrefs.getInstance(SplashPhoneKid.this).getAccountName();
                requestCameraPermission();
            } else {
                state.operation = 4;
                refreshUi();
                showSerialEntryDialog();
            }
        } else {
            state.operation = 4;
            refreshUi();
            showSerialEntryDialog();
        }
    }

    /**
     * Closes and forgets the PIN prompt if one is open.
     */
    private void dismissPinDialog() {
        try {
            if (pinDialog != null) {
                pinDialog.dismiss();
                pinDialog = null;
            }
        } catch (Exception b) {
            //
        }
    }

    /**
     * The dialog is closed before the input is checked. Only exactly 4 characters are accepted,
     * and anything else counts an error and reopens the prompt.
     */
    private void onPinConfirmClick(EditText submitted_pin, View v) {
        String pin = submitted_pin.getText().toString();
        try {
            if (pinDialog != null) {
                pinDialog.dismiss();
                pinDialog = null;
            }
        } catch (Exception b) {
            //
        }

        try {
            if (pin.length() == 4) {
                pinr = submitted_pin.getText().toString();
                hideKeyboard(SplashPhoneKid.this);
                setLoading(true);

                // Operation 14 links the scanned serial with the entered email, operation 15 links
                // the selected device with the stored account, and any other operation continues
                // from linkResult.
                if (state.operation == 14) {
                    linkDevice(scan_serial, correo, true);
                } else if (state.operation == 15) {
                    String k = InterfacePrefs.getInstance(SplashPhoneKid.this).getAccountName();
                    linkDevice(DeviceRepository.SELECTED, k, false);
                } else {
                    continueOperation();
                }
            } else {
                pinErrorCount++;
                showPinEntryDialog();
            }
        } catch (Exception ev) {
            // A failure after the length check discards the PIN.
            pinr = "";
        }
    }

    /**
     * Discards the entered PIN and closes the prompt.
     */
    private void onPinCancelClick(View v) {
        try {
            pinr = "";
            pinDialog.dismiss();
            pinDialog = null;
        } catch (Exception ev) {
            //
        }
    }

    /**
     * Builds a fresh non-cancelable numeric PIN prompt, dropping any previous one and any stored
     * PIN. The title switches to the last-attempt text when flag_pin2 is set. If building fails,
     * the activity finishes.
     */
    public void showPinEntryDialog() {
        try {
            resetPinHelper();
            refreshUi();
            dismissPinDialog();
            pinr = "";
            pinDialog = new Dialog(SplashPhoneKid.this);
            pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            pinDialog.setCancelable(false);
            pinDialog.setContentView(R.layout.dialog_confirm);

            TextView yt = pinDialog.findViewById(R.id.title);
            if (!flag_pin2) {
                yt.setText(R.string.pin_dialog_title);
            } else {
                flag_pin2 = false;
                yt.setText(R.string.last_attempt);
                flag_pin = true;
            }

            TextView yt1 = pinDialog.findViewById(R.id.message);
            yt1.setVisibility(View.GONE);

            EditText submitted_pin = pinDialog.findViewById(R.id.nameTb);
            submitted_pin.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            submitted_pin.setInputType(InputType.TYPE_CLASS_NUMBER);

            ImageButton bta = pinDialog.findViewById(R.id.confirm);

            bta.setOnClickListener(v -> onPinConfirmClick(submitted_pin, v));

            ImageButton btc = pinDialog.findViewById(R.id.cancel);

            DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));
            DrawableCompat.setTint(btc.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));

            btc.setOnClickListener(v -> onPinCancelClick(v));

            pinDialog.show();
        } catch (Exception b) {
            finish();
        }
    }

    /**
     * Alias used by the button and pager dispatch paths.
     */
    private void showPinDialog() {
        showPinEntryDialog();
    }

    /**
     * Moves to page 6 as operation 16. If prefs already hold a parent name for the scanned serial,
     * it initialises the device and opens the main screen straight away.
     */
    private void showPinRecovery() {

        InterfacePrefs prefs = InterfacePrefs.getInstance(SplashPhoneKid.this);
        state.operation = 16;
        switchPage(6);
        String parentName = prefs.getKeyParentName(scan_serial);
        if (!parentName.isEmpty()) {
            DeviceRepository deviceRepo3 = new DeviceRepository(SplashPhoneKid.this);
            deviceRepo3.requestInitDevice(SplashPhoneKid.this);
            openMain();
        }
    }

    /**
     * The button is disabled first so repeated taps do nothing. The PIN is stored before the age
     * update and before the same start-or-sign-in sequence used by checkDeviceStatus.
     */
    public void doGotoMain(View v) {
        Button btn = ((Button)v);
        btn.setEnabled(false);
        InterfacePrefs prefs = InterfacePrefs.getInstance(SplashPhoneKid.this);
        prefs.setPin(pinr);
        FamilySync.updateAge(scan_serial,2);
        if(!bindSyncManager()){
            LocalSyncService syncManager = LocalSyncService.getInstance(this);
            if(syncManager!=null){
                if(!syncManager.tryStart()){
                    AuthSyncManager.signIn(this, correo, Md5Hasher.md5KeyedHash(correo, pinr));
                }
            }
        }
    }

    /**
     * Requests a new parent PIN for correo and scan_serial through the online helper. isReady
     * marks a network wait, so a later reconnect or resume continues to the main screen. Error
     * parks on operation 7, success and code-sent watch the node on page 8, and blocked and
     * retry-later return to the PIN page as operation 5.
     */
    private void startRegisterFlow() {
        try {
            SyncHelper.runWhenOnline(SplashPhoneKid.this, new NotificationSource() {
                @Override
                public boolean isReady() {
                    if (!isFinishing()) {
                        runOnUiThread(() -> markNetworkWait());
                    }
                    return false;
                }

                private void markNetworkWait() {
                    state.waitNetwork = true;
                    stopSync();
                    state.authDone = true;
                }

                @Override
                public boolean isHandled(int category) {
                    return ItemFilter.accepts(this, category);
                }

                @Override
                public void reset() {
                    CloudFunctions.requestNewParentPin(SplashPhoneKid.this, correo, scan_serial, new CloudFunctions.RequestPinCallback() {
                        @Override
                        public void onError() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleError());
                        }

                        @Override
                        public void onSuccess() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleSuccess());
                        }

                        @Override
                        public void onCodeSent() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleCodeSent());
                        }

                        @Override
                        public void onRetryLater() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleRetryLater());
                        }

                        @Override
                        public void onBlocked() {
                            if (!isFinishing())
                                runOnUiThread(() -> handleBlocked());
                        }

                        private void handleError() {
                            resetPinHelper();
                            state.operation = 7;
                            refreshUi();
                            SyncHelper.showOfflineToast(SplashPhoneKid.this);
                        }

                        private void handleSuccess() {
                            resetPinHelper();
                            connectToServer();
                            state.operation = 7;
                            switchPage(8);
                            refreshUi();
                        }

                        private void handleCodeSent() {
                            resetPinHelper();
                            connectToServer();
                            state.operation = 7;
                            switchPage(8);
                            refreshUi();
                        }

                        private void handleBlocked() {
                            state.operation = 5;
                            resetPinAndShow();
                        }

                        private void handleRetryLater() {
                            state.operation = 5;
                            resetPinAndShow();
                        }
                    });
                }
            });
        } catch (Exception ev) {
            Log.d("SplashPhonekid", ev.toString());
        }
    }

    /**
     * Frees the field so the next request builds a new recovery dialog.
     */
    private void onRecoverDialogDismiss(DialogInterface dialog) {
        recoverDialog = null;
    }

    private void resetPinHelperOnMain() {
        resetPinHelper();
    }

    private void onDismissRecoverDialog(View v) {
        try {
            recoverDialog.dismiss();
        } catch (Exception ed) {
            //
        }
    }

    /**
     * The expected identity is the stored account name, else the signed-in user id, else correo.
     * Input is lowercased and trimmed and compared ignoring case. A match registers the selected
     * device under that identity; a mismatch shows a notice with only a confirm button. The
     * recovery dialog closes either way.
     */
    private void onConfirmPinClick(InterfacePrefs prefs, EditText submitted_email, boolean flag, View v) {
        try {
            String x = prefs.getAccountName().trim();
            if (x.isEmpty()) {
                if (AuthSyncManager.hasSession()) {
                    x = AuthSyncManager.getCurrentUserId();
                } else {
                    x = correo;
                }
            }
            String eminput = submitted_email.getText().toString().toLowerCase().trim();
            if (eminput.equalsIgnoreCase(x)) {
                try {
                    if (recoverDialog != null) {
                        recoverDialog.dismiss();
                    }
                } catch (Exception ew) {
                    //
                }
                registerSerial(x, flag);
            } else {
                try {
                    if (recoverDialog != null) {
                        recoverDialog.dismiss();
                    }
                } catch (Exception ew) {
                    //
                }
                Dialog dor = new Dialog(SplashPhoneKid.this);
                dor.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dor.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dor.setCancelable(true);
                dor.setContentView(R.layout.dialog_recover);

                TextView yt = dor.findViewById(R.id.title);
                yt.setText(R.string.email_mismatch_title);

                TextView yt1 = dor.findViewById(R.id.message);
                yt1.setText(R.string.email_mismatch);

                EditText submitted_email2 = dor.findViewById(R.id.recoverEmail);
                submitted_email2.setVisibility(View.GONE);

                ImageButton bta = dor.findViewById(R.id.confirm);
                bta.setOnClickListener(vr -> repinClearDialogA(dor, vr));

                ImageButton btc = dor.findViewById(R.id.cancel);

                DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));
                DrawableCompat.setTint(btc.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this, R.color.colorDialogButton));

                btc.setVisibility(View.GONE);

                dor.show();
            }
        } catch (Exception ew) {
            //
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the back button, forward button and dots at every start; refreshUi shows them
        // again for the current operation.
        hideControls();
    }

    /**
     * Required by Refreshable; this screen has nothing to refresh.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reapplies the same bundle that onCreate already read, which overwrites any changes made
        // in between.
        restoreState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // resumed is cleared first so callbacks arriving during the pause skip their dialogs.
        state.resumed = false;
        try {
            handler.removeCallbacks(checkRunnable);
        } catch (Exception b) {
            Log.e("SplashPhonekid", b.toString());
        }
        try {
            // Releases campanya, closes syncHelper and any open PIN dialog. Pausing at operation 7
            // ends the session and the activity through stopOrExit.
            resetPinHelper();
            startSession();
            dismissPinDialog();
            dismissProgressDialog();
            if (state.operation == 7) {
                stopOrExit();
            }
        } catch (Exception b) {
            Log.e("SplashPhonekid", b.toString());
        }

    }

    /**
     * Saved with the instance state. When true, checkStartState jumps straight to the PIN page as
     * operation 15.
     */
    boolean waitMailPin = false;

    @Override
    public void onResume() {

        super.onResume();

        // Set before the checks so listeners fired from them may show dialogs.
        state.resumed = true;
        try {
            if (!resumePendingNetwork()) {
                startSession();
                runStartCheck();
            }
        } catch (Exception ev) {
            Log.d("SplashPhonekid", ev.toString());
        }

    }

    /**
     * Keys must match onSaveInstanceState. A bundle without the "operation" key gives 0, not the
     * field's initial -1.
     */
    private void restoreState(Bundle b) {
        if (b != null) {
            scan_serial = b.getString("scanSerial", "");
            correo = b.getString("accountMail", "");
            pinr = b.getString("pinEnter", "");
            state.waitNetwork = b.getBoolean("waitnetwork", false);
            state.authDone = b.getBoolean("authdone", false);
            state.operation = b.getInt("operation", 0);
            waitMailPin = b.getBoolean("waitmailpin", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only the identifiers, waitNetwork, authDone, operation and waitMailPin are saved; step
        // and consent flags start over after recreation.
        outState.putString("scanSerial", scan_serial);
        outState.putString("accountMail", correo);
        outState.putString("pinEnter", pinr);
        outState.putBoolean("waitnetwork", state.waitNetwork);
        outState.putBoolean("authdone", state.authDone);
        outState.putInt("operation", state.operation);
        outState.putBoolean("waitmailpin", waitMailPin);

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        resetPinHelper();
        refreshUi();
        // For request 11 the result carries AccountManager.KEY_ACCOUNT_NAME as the email. The scan
        // starts at once if the camera is already allowed, and a cancel returns to operation 2.
        if (requestCode == 11) {

            try {
                if (resultCode == Activity.RESULT_OK) {

                    correo = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    int lc = ContextCompat.checkSelfPermission(SplashPhoneKid.this, Manifest.permission.CAMERA);
                    if (lc != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SplashPhoneKid.this, new String[]{Manifest.permission.CAMERA}, 10001);
                    } else {
                        runOnUiThread(this::startQrScan);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    state.operation = 2;
                    refreshUi();
                }

            } catch (Exception e) {
                Log.d("Genio", e.toString());
            }
        }
    }

    /**
     * Waits for the scanned device's node to report. Only a snapshot whose key equals scan_serial
     * counts. It then stops the timeout, rechecks the serial and detaches itself, so it fires once
     * per connectToServer.
     */
    private final ValueListener serverListener = new ValueListener() {
        @Override
        public void onValueChanged(SnapshotWrapper snapshot) {
            try {
                if (snapshot.getKey().equals(scan_serial)) {
                    // Cancelar el timer de 10 s: los datos ya llegaron
                    handler.removeCallbacks(connectTimeoutRunnable);

                    startSync();
                    if (deviceRef != null) {
                        deviceRef.removeValueListener(serverListener);
                        deviceRef = null;
                    }

                }
            } catch (Exception ex) {

                // Reprogramar el timeout de 10 s
                handler.removeCallbacks(connectTimeoutRunnable);
                handler.postDelayed(connectTimeoutRunnable, 10000);
            }
        }

        @Override
        public void onError(EventResult error) {
            // Acts only when both an email and a PIN are known. It re-arms the 10 s retry and
            // refreshes the session, or signs in again without a callback.
            try {
                if ((!correo.isEmpty()) && (!pinr.isEmpty())) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler.postDelayed(connectTimeoutRunnable, 10000);
                    if (AuthSyncManager.hasSession()) {
                        AuthSyncManager.refreshFromServer();
                    } else {
                        AuthSyncManager.signInWithCallback(SplashPhoneKid.this, correo, Md5Hasher.md5KeyedHash(correo, pinr),null);
                    }
                }
            } catch (Exception r) {
                //
            }
        }

    };

    /**
     * Startup poll. At operation 0 with authDone it polls every second while waiting for the
     * network or a session, then redraws once and stops. Without authDone it asks for onSyncStart
     * or onSyncEnd on a first run or when no devices exist, and otherwise polls every 5 s. At -1
     * it switches to 0 and polls 1 s later; other operations end polling.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                switch (state.operation) {
                    case 0:
                        if (state.authDone) {
                            if ((state.waitNetwork) || (AuthSyncManager.hasSession())) {
                                handler.postDelayed(checkRunnable, 1000);
                            } else {
                                refreshUi();
                            }
                        } else {

                            DeviceRepository deviceRepo = new DeviceRepository(SplashPhoneKid.this);
                            InterfacePrefs prefs = InterfacePrefs.getInstance(SplashPhoneKid.this);

                            if ((prefs.isInicioPhoneKid()) || (deviceRepo.isEmpty())) {
                                if (AuthSyncManager.hasSession()) {
                                    onSyncStart();
                                } else {
                                    onSyncEnd();

                                }
                            } else {
                                handler.postDelayed(checkRunnable, 5000);

                            }
                        }
                        break;
                    case -1:
                        state.operation = 0;
                        handler.postDelayed(checkRunnable, 1000);
                        break;
                }
            } catch (Exception e) {
                Log.e("SplashPhonekid", e.toString());
            }
        }
    };

    // Cierra la sesión activa antes de terminar la actividad
    private final Runnable exitRunnable = new Runnable() {
        // Polls every 100 ms, calling refreshClient each time, until hasSession turns false, and
        // only then finishes.
        @Override
        public void run() {
            try {
                if (AuthSyncManager.hasSession()) {
                    AuthSyncManager.refreshClient();
                    handler.postDelayed(exitRunnable, 100);
                } else {
                    finish();
                }
            } catch (Exception e) {
                //
            }
        }
    };

    /**
     * Without a session it finishes at once. With one it calls refreshClient and waits for the
     * session to end through exitRunnable.
     */
    private void stopOrExit() {
        if (AuthSyncManager.hasSession()) {
            AuthSyncManager.refreshClient();
            handler.post(exitRunnable);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches every listener, network receiver, device watch and timeout that this activity
        // registered, and closes the email dialog.
        super.onDestroy();
        try {
            pager.setListener(null);
        } catch (Exception e) {
            Log.e("SplashPhonekid", e.toString());
        }
        try {
            NetworkReceiver.removeListener(connectionListener);
            NetworkReceiver.unregister(this);
        } catch (Exception e) {
            Log.e("SplashPhonekid", e.toString());
        }
        AuthSyncManager.removeListener(SplashPhoneKid.this);
        handler.removeCallbacks(connectTimeoutRunnable);
        if (deviceRef != null) {
            deviceRef.removeValueListener(serverListener);
            deviceRef = null;
        }
        if (syncSession != null) {
            syncSession.removeListener(syncListener);
        }
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
        try {
            if (emailDialog != null) {
                emailDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("SplashPhonekid", e.toString());
        }
        DeviceRepository deviceRepo = new DeviceRepository(SplashPhoneKid.this);
        // With no devices stored, the next launch starts again on the first-run path.
        if (deviceRepo.isEmpty()) {
            InterfacePrefs.getInstance(this).setInicioPhoneKid(true);

        }
    }

    private Dialog progressDialog = null;

    @Override
    public void onSyncStart() {
        resetPinHelper();
        if (!AuthSyncManager.getCurrentUserId().endsWith("@managed.example")) {
            InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            // With no devices only authDone is set, and the startup poll stops at its next run.
            if (new DeviceRepository(this).isEmpty()) {
                refreshUi();
                state.authDone = true;
            } else if (!pinr.isEmpty()) {
                setLoading(false);
                if (!bindSyncManager()) {
                    openMain();
                }
                prefs.setPin(pinr);
                prefs.setInicioPhoneKid(false);
                state.authDone = true;
            } else {
                replacePinDialog(null);
                // On first run it parks on the status page unless a mail PIN is awaited. Otherwise
                // it waits to be online before binding the service and opening the main screen.
                if (prefs.isInicioPhoneKid()) {
                    if (!waitMailPin) {
                        switchPage(7);
                        hideControls();
                        showStatusMessage();
                    }
                    state.authDone = true;
                } else {
                    SyncHelper.runWhenOnline(this, new NotificationSource() {
                        @Override
                        public boolean isReady() {
                            // Records the network wait so resumePendingNetwork or
                            // applyNetworkState finish the step later.
                            state.waitNetwork = true;
                            stopSync();
                            state.authDone = true;
                            return false;
                        }

                        @Override
                        public boolean isHandled(int category) {
                            return ItemFilter.accepts(this, category);
                        }

                        @Override
                        public void reset() {
                            state.waitNetwork = false;
                            setLoading(false);
                            if (!bindSyncManager()) {
                                openMain();
                            }
                            state.authDone = true;
                        }
                    });
                }
            }
        } else {
            Dialog dialog = new Dialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_notice);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            TextView message = dialog.findViewById(R.id.message);
            message.setText(getString(R.string.managed_account));
            ImageButton bta = dialog.findViewById(R.id.confirm);
            DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(this, R.color.colorDialogButton));
            bta.setOnClickListener(v -> onExitClick(v));
            dialog.setOnDismissListener(di -> onExitDialogDismiss(di));
            dialog.show();
        }
    }

    /**
     * Sign-in failed or ended. With no devices the stored account and PIN are wiped and the
     * first-run flag set. With devices each call uses one retry, and the status page is shown
     * until retriesLeft reaches 0, which finishes.
     */
    @Override
    public void onSyncEnd() {
        state.authDone = true;
        DeviceRepository deviceRepo = new DeviceRepository(SplashPhoneKid.this);
        InterfacePrefs prefs = InterfacePrefs.getInstance(SplashPhoneKid.this);
        prefs.getAccountName();
        if (deviceRepo.isEmpty()) {
            prefs.setAccountName("");
            prefs.setPin("");
            prefs.setInicioPhoneKid(true);
            resetPinHelper();
        } else {
            handler.removeCallbacks(checkRunnable);
            resetPinHelper();
            retriesLeft--;
            if (retriesLeft <= 0) {
                finish();
            } else {
                state.operation = 17;
                switchPage(7);
                hideControls();
                showStatusMessage();
            }
        }
    }

    /**
     * Re-enables the login panel and button and hides its progress after an attempt. It shows the
     * last-attempt label at 1 retry and the two-attempts label at 2, and hides it otherwise.
     */
    private void showStatusMessage() {
        try {
            replacePinDialog(null);
            LinearLayout ic = findViewById(R.id.loginPanel);
            ProgressBar pc = findViewById(R.id.loginProgress);
            Button pd = findViewById(R.id.loginButton);
            if (pd != null) {
                pd.setEnabled(true);
            }
            if (ic != null) {
                ic.setEnabled(true);
            }
            if (pc != null) {
                pc.setVisibility(View.GONE);
            }
            TextView eid = findViewById(R.id.loginRetries);
            if (eid != null) {
                switch (retriesLeft) {
                    case 1: {
                        eid.setText(getString(R.string.last_attempt));
                        eid.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 2: {
                        tapCount = 0;
                        eid.setText(getString(R.string.two_attempts_left));
                        eid.setVisibility(View.VISIBLE);
                        eid.setOnClickListener(v -> onTapCounterClick(v));
                        break;
                    }
                    default: {
                        eid.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ied) {
            //
        }
    }

    /**
     * Every tenth tap on the two-attempts label shows the stored account name and restarts the
     * count.
     */
    private void onTapCounterClick(View v) {
        try {
            tapCount++;
            if (tapCount == 10) {
                Toast.makeText(SplashPhoneKid.this, InterfacePrefs.getInstance(SplashPhoneKid.this).getAccountName(), Toast.LENGTH_SHORT).show();
                tapCount = 0;
            }
        } catch (Exception d) {
            //
        }

    }

    /**
     * Closes the open email dialog unless it is the given one. Passing null closes whatever is
     * open.
     */
    private void replacePinDialog(Dialog dialog) {
        try {
            if (emailDialog != dialog) {
                if (emailDialog != null) {
                    emailDialog.dismiss();
                }
                emailDialog = null;
            }
        } catch (Exception b) {
            //
        }
    }


    /**
     * After checkDeviceHome: linkResult 1 requests a new parent PIN, 2 and 3 go to the PIN page as
     * operation 5, and -1 does nothing.
     */
    private void continuePending() {
        try {
            switch (linkResult) {
                case 1:
                    startRegisterFlow();
                    break;
                case 2:
                case 3:
                    state.operation = 5;
                    resetPinAndShow();
                    break;
            }
        } catch (Exception d) {
            Log.d("SplashPhonekid", d.toString());
        }
    }

    /**
     * Closes progressDialog if it is set, ignoring failures.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception rro) {
            //
        }
    }

    /**
     * Returns true only when it had to construct a new LocalSyncService. Callers treat false,
     * meaning an instance already existed, as the cue to open the main screen or call tryStart.
     * syncListener is added on every call, and an exception returns whatever was set before it.
     */
    boolean bindSyncManager() {
        boolean isNew = false;
        try {
            syncSession = LocalSyncService.getInstance(this);
            if (syncSession == null) {
                syncSession = new LocalSyncService(this);
                isNew = true;
            }
            syncSession.addListener(syncListener);
        } catch (Exception b1) {
            //
        }
        return isNew;
    }
    /**
     * Only releases campanya, ignoring failures.
     */
    void resetPinHelper() {
        try {
            campanya.release(true);
        } catch (Exception cmv) {
            //
        }
    }

    /**
     * Releases campanya and, while resumed, shows the syncHelper dialog.
     */
    void stopSync() {
        try {
            resetPinHelper();
            if(state.resumed) {
                syncHelper.show2();
            }
        } catch (Exception cmv) {
            //
        }
    }


    /**
     * Moves to the camera page as operation 1. cameraShown is cleared only when the page actually
     * changes, so staying on the page keeps its ready state.
     */
    private void showTabTwo() {
        try {
            if (pager.getCurrentItem() != 2) {
                switchPage(2);
                state.cameraShown = false;
            }
            state.operation = 1;
            refreshUi();
        } catch (Exception cz) {
            Log.d("Genio", Log.getStackTraceString(cz));
        }
    }

    /**
     * Moves to the consent page as operation 13.
     */
    private void showTabOne() {
        try {
            if (pager.getCurrentItem() != 1) {
                switchPage(1);
            }
            state.operation = 13;
            refreshUi();
        } catch (Exception cz) {
            Log.d("Genio", Log.getStackTraceString(cz));
        }
    }

    /**
     * Moves to the QR page as operation 2, clearing qrStepDone only when the page changes.
     */
    private void showTabThree() {
        try {
            if (pager.getCurrentItem() != 3) {
                switchPage(3);
                state.qrStepDone = false;
            }
            state.operation = 2;
            refreshUi();
        } catch (Exception c0) {
            Log.d("Genio", Log.getStackTraceString(c0));
        }
    }

    /**
     * Needs the camera page to be ready and no request outstanding. It asks for the camera first,
     * then fine location, and only with both granted moves to the QR page. permissionPending
     * blocks repeat requests until onRequestPermissionsResult clears it. Example: camera granted
     * and location not yields one location request; once that is granted at operation 1, the
     * re-check moves on.
     */
    private void checkCameraPermission() {
        try {
            if ((state.cameraShown) && (!state.permissionPending)) {
                state.permissionPending = true;
                int lc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                if (lc != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10001);
                } else {
                    int lc2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (lc2 != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1003);
                    } else {
                        state.permissionPending = false;
                        showTabThree();
                    }
                }
            }
        } catch (Exception useless) {
            Log.d("SplashPhonekid", Log.getStackTraceString(useless));
        }
    }

    /**
     * Moves to page 0 as operation 0, clearing cameraShown when the page changes.
     */
    private void showTabZero() {
        try {
            if (pager.getCurrentItem() != 0) {
                switchPage(0);
                state.cameraShown = false;
            }
            state.operation = 0;
            refreshUi();
        } catch (Exception cz) {
            Log.d("Genio", Log.getStackTraceString(cz));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Cleared for any request code, so checkCameraPermission can ask again. Only the first
            // result is examined, and only at operation 1.
            state.permissionPending = false;
            if (state.operation == 1
                    && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                checkCameraPermission();
            }
        } catch (Exception e) {
            Log.d("SplashPhonekid", "excepion", e);
        }
    }

    /**
     * Posted rather than applied at once, so the current callback finishes before onPageSelected
     * runs. Example: showTabTwo sets operation 1 and queues page 2, and selectPage then sees
     * operation 1 already set and keeps cameraShown. Several calls in one pass apply in order, and
     * the last one wins.
     */
    void switchPage(int item) {
        handler.post(() -> switchPageNow(item));
    }

    private void switchPageNow(int target) {
        // Skips the call when the pager is already on the target.
        if (target != pager.getCurrentItem()) pager.setCurrentItem(target, true);
    }

    /**
     * Hides the dots, the forward button and the back button, ignoring failures before the views
     * exist.
     */
    void hideControls() {
        try {
            dotsLayout.setVisibility(View.GONE);
            b3.setVisibility(View.GONE);
            b1.setVisibility(View.GONE);
        } catch (Exception q) {
            //
        }
    }

    /**
     * Finishes the activity; exitApp calls it too.
     */
    public void salir(View v){
        finish();
    }

    /**
     * Opens the recovery dialog with flag false.
     */
    public void recoverPin(View v){
        showRecoverPinDialog(false);
    }

    /**
     * Login from the status page. The controls are disabled and the PIN is read from nameTb. The
     * email comes from prefs, or from the active email stored for scan_serial, which is read
     * before scan_serial is replaced with DeviceRepository.SELECTED. It then signs in with the
     * keyed hash of email and PIN.
     */
    public void initEnterPin(View v){
        InterfacePrefs prefs = InterfacePrefs.getInstance(SplashPhoneKid.this);
        if(!pinInProgress) {
            pinInProgress = true;
            try {
                try {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    Log.e("SplashPhonekid", e.toString());
                }
                Button pd = (Button) v;
                LinearLayout ic = findViewById(R.id.loginPanel);
                ProgressBar pc = findViewById(R.id.loginProgress);
                try {
                    if (pd != null) {
                        pd.setEnabled(false);
                    }
                    ic.setEnabled(false);
                    setLoading(false);
                    TextInputEditText yw = (TextInputEditText) findViewById(R.id.nameTb);
                    pinr = yw.getText().toString().trim();
                    correo = prefs.getAccountName();
                    if (correo.isEmpty()) {
                        correo = prefs.getDevicesEmailActive(scan_serial);
                    }
                    scan_serial = DeviceRepository.SELECTED;
                    AuthSyncManager.signIn(this, correo, Md5Hasher.md5KeyedHash(correo, pinr));
                } catch (Exception d) {
                    // Re-enables the button and hides the progress bar after a failed attempt.
                    Log.d("SplashPhonekid", Log.getStackTraceString(d));
                    if (pd != null) {
                        pd.setEnabled(true);
                    }
                    ic.setEnabled(false);
                    pc.setVisibility(View.GONE);

                }
            } finally {
                pinInProgress = false;
            }
        }
    }

    /**
     * A countdown from 20; the twentieth tap shows the stored account name and the count starts
     * over.
     */
    public void logoClick(View v){
        logoTapsLeft--;
        if(logoTapsLeft<=0){
            logoTapsLeft = 20;
            Toast.makeText(this, InterfacePrefs.getInstance(SplashPhoneKid.this).getAccountName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns to the QR page as operation 2.
     */
    public void retryQr(View v){
        try {
            state.operation = 2;
            switchPage(3);
            refreshUi();
        } catch (Exception euD) {
            //
        }
    }

    /**
     * Asks for confirmation before re-linking. Confirm runs repinClearDialog, and cancel only
     * closes the dialog.
     */
    public void recoverPinRegister(View v){
        final Dialog vfs = new Dialog(SplashPhoneKid.this);
        try {
            vfs.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception r) {
            Log.d("SplashPhonekid", Log.getStackTraceString(r));
        }
        vfs.requestWindowFeature(Window.FEATURE_NO_TITLE);
        vfs.setCancelable(true);
        vfs.setContentView(R.layout.dialog_confirm);

        TextView ert = vfs.findViewById(R.id.title);
        ert.setVisibility(View.GONE);

        TextView asd = vfs.findViewById(R.id.message);
        asd.setText(R.string.recover_register_message);

        EditText sw = vfs.findViewById(R.id.nameTb);
        sw.setVisibility(View.GONE);
        ImageButton bta = vfs.findViewById(R.id.confirm);
        bta.setOnClickListener(ed -> repinClearDialog(vfs, ed));

        ImageButton btc = vfs.findViewById(R.id.cancel);

        DrawableCompat.setTint(bta.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this,R.color.colorDialogButton));
        DrawableCompat.setTint(btc.getDrawable(), ContextCompat.getColor(SplashPhoneKid.this,R.color.colorDialogButton));

        btc.setOnClickListener(d8 -> repinClearDialogB(vfs, d8));

        vfs.show();
    }

}
