/*
 * Accept-button listener for the apply-reset dialog. It holds the activity, the two 0/1 flags and
 * the dialog, and on each tap hands a fresh ApplySyncCallback, which reads them, to
 * SyncHelper.runWhenOnline.
 */
package com.pelrelio.parent.settings;

import android.app.Dialog;
import android.view.View;

import com.pelrelio.sync.SyncHelper;

class ApplySyncClick implements View.OnClickListener {
    final DeviceSettingsActivity activity;
    final int resetHistory;
    final int refreshGeo;
    final Dialog dialog;

    ApplySyncClick(DeviceSettingsActivity deviceSettingsActivity, int deleteHistory, int restartGeo, Dialog dialog) {
        activity = deviceSettingsActivity;
        resetHistory = deleteHistory;
        refreshGeo = restartGeo;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        SyncHelper.runWhenOnline(activity, new ApplySyncCallback(this));
    }
}
