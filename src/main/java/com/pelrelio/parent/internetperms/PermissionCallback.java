/*
 * NotificationSource that enableSchoolFilter passes to SyncLauncher.startHomeSync, reporting back
 * to the activity it holds. isReady and reset only call onSyncFinished to close the wait dialog.
 * isHandled always returns false but shows a notice for two codes. For code 1, unless the activity
 * is finishing, it clears the school-filter flag, shows the no-school-settings notice and
 * schedules a RefreshRunnable 500 ms later, all on the UI thread. For code 2 it shows the
 * not-applicable notice, whose button or dismissal calls onSyncFinished. Other codes do nothing.
 */
package com.pelrelio.parent.internetperms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.NotificationSource;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.attrs.InterfacePrefs;

/**
 * Callback for the school filter request.
 */
class PermissionCallback implements NotificationSource {
    final InternetPermsActivity activity;

    PermissionCallback(InternetPermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isReady() {
        activity.onSyncFinished();
        return false;
    }

    @Override
    public boolean isHandled(int code) {
        if (code == 1) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(this::showDelayedDialog);
            }
            return false;
        }
        if (code != 2) {
            return false;
        }

        final Dialog helpDialog = new Dialog(activity);

        helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        helpDialog.setContentView(R.layout.dialog_notice);
        TextView helpText = helpDialog.findViewById(R.id.message);
        helpText.setText(activity.getString(R.string.ip_school_not_applicable));
        ImageButton closeButton = helpDialog.findViewById(R.id.confirm);
        DrawableCompat.setTint(closeButton.getDrawable(), ContextCompat.getColor(activity, R.color.colorDialogButton));
        closeButton.setOnClickListener(v -> onConfirmClick(helpDialog, v));
        helpDialog.setCanceledOnTouchOutside(true);
        helpDialog.setCancelable(true);
        // A button tap dismisses the dialog, which fires this listener as well, so onSyncFinished
        // runs twice on that path.
        helpDialog.setOnDismissListener(di -> onConfirmDismiss(di));
        helpDialog.show();
        return false;
    }

    @Override
    public void reset() {
        activity.onSyncFinished();
    }

    private void showDelayedDialog() {
        // new Handler() binds to the calling thread's looper, the UI thread here because this
        // method runs through runOnUiThread. This notice's listeners only close the dialog, so the
        // delayed RefreshRunnable is what calls onSyncFinished.
        new Handler().postDelayed(new RefreshRunnable(this), 500);
        InterfacePrefs.getInstance(activity).setSchoolFilterForYourFilter(DeviceRepository.SELECTED, false);
        Dialog helpDialog = new Dialog(activity);

        helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        helpDialog.setContentView(R.layout.dialog_notice);
        TextView helpText = helpDialog.findViewById(R.id.message);
        helpText.setText(activity.getString(R.string.ip_no_school_settings));
        ImageButton closeButton = helpDialog.findViewById(R.id.confirm);
        DrawableCompat.setTint(closeButton.getDrawable(), ContextCompat.getColor(activity, R.color.colorDialogButton));
        closeButton.setOnClickListener(new DismissClickListener(this, helpDialog));
        helpDialog.setCanceledOnTouchOutside(true);
        helpDialog.setCancelable(true);
        helpDialog.setOnDismissListener(new DismissListener(this));
        helpDialog.show();
    }

    private void onConfirmClick(Dialog helpDialog, View v) {
        try {
            activity.onSyncFinished();
            helpDialog.dismiss();
        } catch (Exception ignore) {
            
        }
    }

    private void onConfirmDismiss(DialogInterface arg0) {
        try {
            activity.onSyncFinished();
            arg0.dismiss();
        } catch (Exception ignore) {
            
        }
    }
}
