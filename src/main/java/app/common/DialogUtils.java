/*
 * Collects static helpers that Android screens use to build their action bar title, show small
 * dialogs and snackbars, and end the app. The toolbar builders install a custom view whose ids
 * mainTitleLayout, toolbarTitle and toolbarRightAction are later looked up by configureToolbar,
 * and each builder ends by applying an optional elevation through setupTitleBarEnd. Dialogs report
 * user choices through the listener interfaces declared at the top, and showSnackbar keeps one
 * shared snackbar in static fields that its own callback clears. Many helpers catch every
 * exception and return null or nothing, so a failure shows only as a missing view or a null
 * result.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.DeviceRepository;
import com.google.android.material.snackbar.Snackbar;

import app.attrs.InterfacePrefs;
import app.attrs.AppConfig;

public class DialogUtils {

    /**
     * Callbacks for the two toolbar builders: onInfoClick fires when the title text is tapped and
     * onActionClick when the right-hand action text is tapped.
     */
    static public interface ActionListener {
        void onInfoClick();
        void onActionClick();
    }

    /**
     * Results of showRenameDialog; each is called only after the dialog has been dismissed.
     */
    static public interface RenameListener {
        void cancel();

        void onClear();

        void onSubmit(String text);
    }

    /**
     * Results of showDeviceCodeDialog: onChanged gets the trimmed new code, onRemoved follows
     * Clear and cancel follows Cancel.
     */
    static public interface DeviceCodeListener {
        void cancel();

        void onRemoved();

        void onChanged(String code);
    }

    /**
     * True between the shared snackbar's onShown and onDismissed callbacks; static, so it reflects
     * the last snackbar from any activity.
     */
    private static boolean snackbarShown = false;

    static void setSnackbarShown(boolean shown) {
        snackbarShown = shown;
    }
    /**
     * Adds the view on top of the window's decor root, filling the whole screen; the decor root
     * must be a ViewGroup or the cast throws.
     */
    public static void addToRoot(Activity activity, View view) {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        rootView.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
    }
    /**
     * Returns null when building or attaching the panel throws, so callers must check for null.
     * The panel is added to the window root only when it is not yet attached, which keeps a panel
     * already in a window from being added a second time.
     */
    public static PanelView attachPanel(Activity activity, int fatherId, int buttonId, PanelView.PanelListener listener) {
        PanelView panel = null;
        try {
            panel = new PanelView(activity, fatherId, buttonId, listener);

            if (!panel.isAttachedToWindow())
                addToRoot(activity, panel);

        } catch (Exception e) {
            return null;
        }

        return panel;
    }

    /**
     * True only when the stored devices-kind value for the selected device is exactly 1; any other
     * value gives false.
     */
    public static boolean isSelected(Activity activity) {
        return 1 == InterfacePrefs.getInstance(activity).getDevicesKindHome(DeviceRepository.SELECTED);
    }

    /**
     * Scales by the context's display density and truncates toward zero: 5 dp at density 2.75
     * gives 13.75, returned as 13.
     */
    public static int dpToPx(float dp, Context context){
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return (int) px;
    }

    /**
     * Replaces the action bar title with a single-line, left-aligned TextView and returns it so
     * the caller can change the text later. Returns null if anything throws, for example when the
     * activity has no support action bar.
     */
    public static TextView setupTitle(AppCompatActivity activity, String title) {
        TextView ret = null;
        try {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // dark status bar icons
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            //custom the actionbar
            final ActionBar actionBar = activity.getSupportActionBar();
            TextView tv = new TextView(activity);
            ActionBar.LayoutParams params =
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            tv.setText((title));
            tv.setTextColor(activity.getResources().getColor(R.color.ThemeTitleTextColor));
            tv.setGravity(Gravity.LEFT);
            // Uses the system's density, not the activity's: at density 3 the right margin becomes
            // 90 px.
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            params.rightMargin = (int) (30 * scale);
            tv.setLayoutParams(params);
            tv.setTextSize(22);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            tv.setTypeface(AppConfig.getTypeface(activity));

            // setDisplayOptions with one flag replaces every option, which hides the default title
            // and clears home-as-up, so home-as-up is enabled again two lines below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.pre_icon_navigate_back);
            // Tints the back arrow with the theme icon color before it becomes the up indicator.
            drawable.setColorFilter(activity.getResources().getColor(R.color.ThemeIconColor), PorterDuff.Mode.SRC_ATOP);

            actionBar.setHomeAsUpIndicator(drawable);
            ret = tv;
            // Runs last, so the elevation is applied only when every earlier step succeeded.
            setupTitleBarEnd(activity);

        } catch (Exception e) {
            return null;
        }
        return ret;
    }

    /**
     * Installs the toolbar as the support action bar when one is given, then builds a horizontal
     * row with the title on the left and an action label filling the rest, aligned right. Returns
     * the action label so the caller can set its text, or null on any failure. Title taps go to
     * onInfoClick and action taps to onActionClick, with a null listener ignored.
     */
    public static TextView buildToolbarTitleBar(Toolbar toolbar, final AppCompatActivity activity, String title, final ActionListener listener) {
        TextView retTv = null;
        try {
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);
                toolbar.setLayoutMode(Toolbar.LAYOUT_MODE_CLIP_BOUNDS);
                // Clears the toolbar's own title so only the custom row is visible.
                toolbar.setTitle("");
            }
            final ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // dark status bar icons
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            LinearLayout mainTitleLayout = new LinearLayout(activity);
            // configureToolbar looks this row up by this id and casts it to LinearLayout.
            mainTitleLayout.setId(R.id.mainTitleLayout);
            LinearLayout.LayoutParams mainTitleLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 3.0f);

            mainTitleLayout.setPadding(0, 0, 0, 0); // no padding on either side
            mainTitleLayout.setLayoutParams(mainTitleLayoutParams);

            TextView tlTv = new TextView(activity);
            ActionBar.LayoutParams params =
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            final float scale = Resources.getSystem().getDisplayMetrics().density;
            // A 5 dp gap, computed with the system density, separates the title from the action
            // label.
            params.rightMargin = (int) (5 * scale);
            tlTv.setId(R.id.toolbarTitle);
            tlTv.setLayoutParams(params);
            tlTv.setText((title));
            tlTv.setTextColor(activity.getResources().getColor(R.color.ThemeIconColor));
            tlTv.setGravity(Gravity.LEFT);
            tlTv.setTextSize(22);
            tlTv.setMaxLines(1);
            tlTv.setEllipsize(TextUtils.TruncateAt.END);
            tlTv.setTypeface(AppConfig.getTypeface(activity));

            // SHOW_CUSTOM keeps the custom row visible and SHOW_HOME the home area; because this
            // call resets all other flags, home-as-up is enabled again below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            mainTitleLayout.addView(tlTv);

            actionBar.setDisplayHomeAsUpEnabled(true);
            //custom the actionbar
            Drawable drawable = activity.getResources().getDrawable(R.drawable.pre_icon_navigate_back);

            drawable.setColorFilter(activity.getResources().getColor(R.color.ThemeIconColor), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);

            TextView trTv = new TextView(activity);
            trTv.setId(R.id.toolbarRightAction);
            // The action label takes the remaining width and full height, and its right,
            // vertically centred gravity puts its text at the row's right end.
            params =
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            trTv.setLayoutParams(params);
            trTv.setTextColor(activity.getResources().getColor(R.color.ThemeIconColor));
            trTv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            trTv.setTextSize(16);
            trTv.setMaxLines(1);
            trTv.setEllipsize(TextUtils.TruncateAt.END);
            Typeface type = ResourcesCompat.getFont(activity, R.font.w6);
            trTv.setTypeface(type);
            final int margRight = DialogUtils.dpToPx(5, activity);
            trTv.setPadding(0, 0, margRight, 0);

            // Unlike the title's handler, exceptions thrown by onActionClick are not caught here
            // and reach the click dispatch.
            trTv.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (listener != null) {
                        listener.onActionClick();
                    }
                }
            });

            mainTitleLayout.addView(trTv);
            retTv = trTv;

            // Set after both children are added, so the action bar gets the finished row.
            actionBar.setCustomView(mainTitleLayout);


            // Zero insets let the row start right after the navigation icon instead of after the
            // toolbar's default inset.
            if (toolbar != null) {
                toolbar.setContentInsetsAbsolute(0, 0);
                toolbar.setContentInsetStartWithNavigation(0);
            }

            // Exceptions from onInfoClick are caught and ignored.
            tlTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (listener != null) {
                            listener.onInfoClick();
                        }
                    }catch(Exception e) {}
                }
            });

            setupTitleBarEnd(activity);

        } catch (Exception e) {
            return null;
        }
        return retTv;
    }

    /**
     * Builds the same title row as buildToolbarTitleBar, with the same ids, colors and sizes, and
     * returns the action label or null on failure. The one difference is that exceptions thrown by
     * onActionClick are caught and ignored here.
     */
    public static TextView buildCompactToolbarTitle(Toolbar toolbar, final AppCompatActivity activity, String title, final ActionListener listener) {
        TextView retTv = null;
        try {
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);
                toolbar.setLayoutMode(Toolbar.LAYOUT_MODE_CLIP_BOUNDS);
                toolbar.setTitle("");
            }
            final ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // dark status bar icons
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            LinearLayout mainTitleLayout = new LinearLayout(activity);
            mainTitleLayout.setId(R.id.mainTitleLayout);
            LinearLayout.LayoutParams mainTitleLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 3.0f);

            mainTitleLayout.setPadding(0, 0, 0, 0); // no padding on either side
            mainTitleLayout.setLayoutParams(mainTitleLayoutParams);

            TextView tlTv = new TextView(activity);
            ActionBar.LayoutParams params =
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            final float scale = Resources.getSystem().getDisplayMetrics().density;
            params.rightMargin = (int) (5 * scale);
            tlTv.setId(R.id.toolbarTitle);
            tlTv.setLayoutParams(params);
            tlTv.setText((title));
            tlTv.setTextColor(activity.getResources().getColor(R.color.ThemeIconColor));
            tlTv.setGravity(Gravity.LEFT);
            tlTv.setTextSize(22);
            tlTv.setMaxLines(1);
            tlTv.setEllipsize(TextUtils.TruncateAt.END);
            tlTv.setTypeface(AppConfig.getTypeface(activity));

            // This call resets every other display flag, so home-as-up is switched on again
            // afterwards, as in the other builder.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            mainTitleLayout.addView(tlTv);

            actionBar.setDisplayHomeAsUpEnabled(true);
            //custom the actionbar
            Drawable drawable = activity.getResources().getDrawable(R.drawable.pre_icon_navigate_back);

            drawable.setColorFilter(activity.getResources().getColor(R.color.ThemeIconColor), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);

            TextView trTv = new TextView(activity);
            trTv.setId(R.id.toolbarRightAction);
            params =
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            trTv.setLayoutParams(params);
            trTv.setTextColor(activity.getResources().getColor(R.color.ThemeIconColor));
            trTv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            trTv.setTextSize(16);
            trTv.setMaxLines(1);
            trTv.setEllipsize(TextUtils.TruncateAt.END);
            Typeface type = ResourcesCompat.getFont(activity, R.font.w6);
            trTv.setTypeface(type);
            final int margRight = DialogUtils.dpToPx(5, activity);
            trTv.setPadding(0, 0, margRight, 0);

            trTv.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        if (listener != null) {
                            listener.onActionClick();
                        }
                    } catch (Exception e) {
                    }
                }
            });

            mainTitleLayout.addView(trTv);
            retTv = trTv;

            actionBar.setCustomView(mainTitleLayout);


            // Removes the default start insets so the row sits right next to the navigation icon.
            if (toolbar != null) {
                toolbar.setContentInsetsAbsolute(0, 0);
                toolbar.setContentInsetStartWithNavigation(0);
            }

            tlTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (listener != null) {
                            listener.onInfoClick();
                        }
                    } catch (Exception e) {
                    }
                }
            });

            setupTitleBarEnd(activity);

        } catch (Exception e) {
            return null;
        }
        return retTv;
    }
    /**
     * With both an activity and a handler, finishes the task and removes it from recents, then
     * kills the process 200 ms later on the handler's thread, giving the finish a moment to start.
     * If either is null it kills the process at once without finishing the activity.
     */
    public static void exitApp(AppCompatActivity appActivity, Handler h) {
        if (appActivity != null && h != null) {
            appActivity.finishAndRemoveTask();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    killProcess();
                }
            }, 200);
        }else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Null and empty input give false without running the pattern; otherwise the whole text must
     * match Android's email pattern, not just a part of it.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Does nothing when the unlink flag is set for the selected device. Otherwise it shows a
     * message dialog and, before the user does anything, clears all interface preferences and sets
     * the phone-kid start flag. Every way out ends the app: the button stops sync and calls
     * exitApp, and back or an outside touch dismiss the dialog, whose listener does the same.
     */
    public static void showLogoutPrompt(final AppCompatActivity appActivity, final LocalSyncService syncManager) {
        InterfacePrefs ipf = InterfacePrefs.getInstance(appActivity);
        if (ipf.isUnlinkFromApp(DeviceRepository.SELECTED)) {
        } else {

            final Dialog dialog = new Dialog(appActivity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.universal_dialog_logout);

            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            TextView tv = dialog.findViewById(R.id.message);
            tv.setText(appActivity.getString(R.string.phonelocked));

            ImageButton closeBtn = (ImageButton) dialog.findViewById(R.id.confirm);
            DrawableCompat.setTint(closeBtn.getDrawable(), ContextCompat.getColor(appActivity, R.color.ThemeIconColor));
            // These writes happen while the dialog is being built, so the preferences are already
            // cleared even if the process ends before any tap.
            ipf.clearAll();
            ipf.setInicioPhoneKid(true);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (syncManager != null) {
                        syncManager.stopSync();
                    }
                    // With no manager there is no handler, so exitApp kills the process at once.
                    exitApp(appActivity, syncManager != null ? syncManager.getHandler() : null);
                }
            });

            // Stopping sync and exiting here covers closing by back or an outside touch; any
            // exception is swallowed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        if (syncManager != null) {
                            syncManager.stopSync();
                        }
                        exitApp(appActivity, syncManager != null ? syncManager.getHandler() : null);
                    } catch (Exception e) {
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Shows an edit box prefilled with name plus Save, Cancel and Clear buttons; each button
     * dismisses the dialog and then may call its listener method. Save starts with the disabled
     * tint and is re-evaluated on every text change; Clear is enabled only when name is not empty.
     * Any exception, including one from a null name, is swallowed and no dialog is shown.
     */
    public static void showRenameDialog(final Activity activity, final String name, final RenameListener listener) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window features must be requested before setContentView, or the platform throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.universal_dialog_rename);

            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(R.string.enter_a_custom_name);

            TextView msg = (TextView) dialog.findViewById(R.id.message);
            msg.setVisibility(View.GONE);

            final ImageButton confirmBtn = (ImageButton) dialog.findViewById(R.id.confirm);
            final ImageButton clearBtn = (ImageButton) dialog.findViewById(R.id.clearBtn);
            final EditText nameTb = (EditText) dialog.findViewById(R.id.nameTb);
            nameTb.setText(name);
            nameTb.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        final String value = nameTb.getText().toString();

                        // Enabled only for non-empty text different from name; the check uses the
                        // untrimmed text while Save trims it, so for name Tab the text "Tab "
                        // enables Save, yet clicking it just closes the dialog with no callback.
                        confirmBtn.setEnabled(!value.equals("") && !name.equals(value) && value.length() > 0);

                        if (confirmBtn.isEnabled()) {
                            DrawableCompat.setTint(confirmBtn.getDrawable(), ContextCompat.getColor(activity, R.color.ThemeIconColor));
                        } else {
                            DrawableCompat.setTint(confirmBtn.getDrawable(), ContextCompat.getColor(activity, R.color.ThemeInverseIconColor));
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Closes the dialog even when nothing is submitted: a blank or unchanged
                        // trimmed value gives no callback at all.
                        if (dialog != null) dialog.dismiss();
                        final String value = nameTb.getText().toString().trim();
                        if (value.length() > 0 && !value.equals(name)) {
                            listener.onSubmit(value);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // A null listener throws here and the exception is swallowed, after the
                        // dialog has already closed.
                        listener.cancel();
                    } catch (Exception e) {

                    }
                }
            });

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        listener.onClear();
                    } catch (Exception e) {
                    }
                }
            });

            // Save starts with the disabled tint; its enabled state is first set by the text
            // watcher.
            DrawableCompat.setTint(confirmBtn.getDrawable(), ContextCompat.getColor(activity, R.color.ThemeInverseIconColor));
            DrawableCompat.setTint(cancelBtn.getDrawable(), ContextCompat.getColor(activity, R.color.ThemeIconColor));

            // A null name throws here, and the outer catch then skips dialog.show.
            clearBtn.setEnabled(!name.equals(""));

            if (clearBtn.isEnabled()) {
                DrawableCompat.setTint(clearBtn.getDrawable(), ContextCompat.getColor(activity, R.color.ThemeIconColor));
            } else {
                DrawableCompat.setTint(clearBtn.getDrawable(), ContextCompat.getColor(activity, R.color.ThemeInverseIconColor));
            }

            dialog.show();
        } catch (Exception e) {
        }

    }
    /**
     * Shows the device's code (code is "" when it has none) to change it (Save, when the new one is
     * not empty and differs), remove it (Clear) or leave it (Cancel); each button closes the dialog
     * before it calls the listener.
     */
    public static void showDeviceCodeDialog(final Activity activity, final String code, final DeviceCodeListener listener) {
        // Unlike showRenameDialog, nothing here catches exceptions, so a failure while building
        // the dialog reaches the caller.
        final Dialog dialog = new Dialog(activity);
        // Requested before setContentView, as the platform requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.universal_dialog_rename);
        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.device_code_title);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.device_code_message);
        final EditText codeTb = dialog.findViewById(R.id.nameTb);
        codeTb.setText(code);
        // Save closes the dialog even when the trimmed entry is blank or equals code; then no
        // listener method runs.
        dialog.findViewById(R.id.confirm).setOnClickListener(view -> {
            dialog.dismiss();
            String value = codeTb.getText().toString().trim();
            if (!value.isEmpty() && !value.equals(code)) {
                listener.onChanged(value);
            }
        });
        dialog.findViewById(R.id.clearBtn).setOnClickListener(view -> {
            dialog.dismiss();
            listener.onRemoved();
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(view -> {
            dialog.dismiss();
            listener.cancel();
        });
        dialog.show();
    }

    /**
     * Stretches the action bar's custom view and its mainTitleLayout row to full width,
     * left-aligned, and removes the toolbar's title margins and insets. It expects the custom view
     * built by the toolbar builders; if any lookup returns null, the exception is swallowed and
     * the remaining steps are skipped.
     */
    public static void configureToolbar(AppCompatActivity activity) {
        try {
            final ActionBar ab = activity.getSupportActionBar();
            View cv = ab.getCustomView();

            ViewGroup.LayoutParams outerParams = cv.getLayoutParams();
            outerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Only Toolbar.LayoutParams carries gravity; other parameter types keep just the new
            // width.
            if (outerParams instanceof Toolbar.LayoutParams) {
                ((Toolbar.LayoutParams) outerParams).gravity = Gravity.LEFT;
                cv.setLayoutParams((Toolbar.LayoutParams) outerParams);
            }else {
                cv.setLayoutParams(outerParams);
            }

            Toolbar.LayoutParams mainTitleLayoutParams = new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.LEFT);

            LinearLayout mainTitleLayout = (LinearLayout) cv.findViewById(R.id.mainTitleLayout);
            mainTitleLayout.setLayoutParams(mainTitleLayoutParams);

            // The toolbar is optional here; without one only its margin and inset reset is
            // skipped.
            Toolbar tb = activity.findViewById(R.id.toolbar);

            if (tb != null) {
                FrameLayout.LayoutParams ltb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);

                tb.setTitleMargin(0, 0, 0, 0);
                tb.setLayoutParams(ltb);
                tb.setContentInsetsAbsolute(0,0);
                tb.setContentInsetStartWithNavigation(0);
            }

            // Reapplies the 5 dp right padding the builders set on the action label.
            TextView trTv = activity.findViewById(R.id.toolbarRightAction);
            final int margRight = DialogUtils.dpToPx(5, activity);
            trTv.setPadding(0, 0, margRight, 0);

        } catch (Exception e) {
        }
    }

    /**
     * Looks the dimen up by name at runtime, so a missing topbar_elevation resource gives id 0 and
     * leaves the elevation unchanged.
     */
    private static void setupTitleBarEnd(AppCompatActivity activity) {
        int resourceValue = activity.getResources().getIdentifier("topbar_elevation", "dimen", activity.getPackageName());
        if (resourceValue != 0) {
            float eleDp = activity.getResources().getDimension(resourceValue);
            int elevation = dpToPx(eleDp, activity.getApplicationContext());
            setElevationPx(activity, elevation);
        }
    }

    /**
     * Both elevation setters act on the view with id actionbar and do nothing when the activity
     * has none.
     */
    public static void setElevationDp(AppCompatActivity activity, float dp) {
        View view = activity.findViewById(R.id.actionbar);
        if (view != null) {
            view.setElevation(dpToPx(dp, activity.getApplicationContext()));
        }
    }

    public static void setElevationPx(AppCompatActivity activity, int px) {
        View view = activity.findViewById(R.id.actionbar);
        if (view != null) {
            view.setElevation(px);
        }
    }

    /**
     * Shows the selected device's display name, or the unnamed string in parentheses when the name
     * is empty, colored by FamilySync.isAllowed for that device. A null name throws, is swallowed,
     * and leaves the label as it was.
     */
    public static void refreshSelectedLabel(AppCompatActivity activity, TextView toolbarTitle) {
        try {
            String name = InterfacePrefs.getInstance(activity).getHijoDisplayName(DeviceRepository.SELECTED);
            DialogUtils.updateLabel(activity, toolbarTitle,
                    name.equals("") ? "(" + activity.getResources().getString(R.string.unnamed) + ")" : name,
                    com.pelrelio.sync.FamilySync.isAllowed(activity, DeviceRepository.SELECTED));
        }catch(Exception e) {}
    }
    /**
     * Always drops the action bar elevation to 0 first; on chooses the title color, off the
     * invalid-text color, and the text is set the same way in both cases.
     */
    public static void updateLabel(AppCompatActivity activity, TextView toolbarTitle, String text, boolean on) {
        try {
            DialogUtils.setElevationDp(activity, 0.0f);
            if (on) {
                toolbarTitle.setTextColor(activity.getResources().getColor(R.color.ThemeTitleTextColor));
                toolbarTitle.setText((text));
            } else {
                toolbarTitle.setTextColor(activity.getResources().getColor(R.color.ThemeInvalidTextColor));
                toolbarTitle.setText((text));
            }
        }catch(Exception e) {}
    }

    /**
     * The one shared snackbar; it stays set while visible and is cleared by its own onDismissed
     * callback, so the next call builds a fresh one.
     */
    private static Snackbar snackbar = null;
    static void setSnackbar(Snackbar s) { snackbar = s; }

    /**
     * When a snackbar already exists, only its text and duration are replaced and it is not shown
     * again; both branches on snackbarShown do the same. Only a newly made snackbar gets the
     * colors and is shown.
     */
    public static void showSnackbar(final Activity activity, final String msg) {
        try {
            View contextView = (View) activity.getWindow().getDecorView().findViewById(android.R.id.content);

            if (snackbar != null) {
                if (snackbarShown) {
                    snackbar.setText(msg);
                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                } else {
                    snackbar.setText(msg);
                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                }
            }
            if (snackbar == null) {
                snackbar = Snackbar.make(contextView, msg, Snackbar.LENGTH_LONG);

                snackbar.addCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        try {
                            // Clearing both fields here is what lets the next showSnackbar build
                            // and show a new snackbar.
                            setSnackbar(null);
                            DialogUtils.setSnackbarShown(false);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        try {
                            DialogUtils.setSnackbarShown(true);
                        } catch (Exception e) {
                        }
                    }
                });

                // Styles the background and text color; the text view is found by the material
                // library's snackbar_text id.
                View v = snackbar.getView();
                v.setBackgroundColor(activity.getResources().getColor(R.color.TransparentPrimaryColor));
                TextView tv = (TextView) v.findViewById(R.id.snackbar_text);
                tv.setTextColor(activity.getResources().getColor(R.color.ThemePrimaryTextColor));
                snackbar.show();
            }
        } catch (Exception e) {
        }
    }
}
