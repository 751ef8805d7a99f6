/*
 * Starts the unlink from reset, the method that SyncHelper.runWhenOnline is given. It shows
 * progress, records the unlink in InterfacePrefs for the selected device, optionally resets that
 * device's synced history and location, and asks CloudFunctions to unlink it, with
 * UnlinkResultCallback handling the reply.
 */
package com.pelrelio.parent.settings;

import android.util.Log;
import android.widget.CheckBox;

import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.BrowserHistorySync;
import com.pelrelio.sync.FbHistorySync;
import com.pelrelio.sync.YoutubeHistorySync;
import com.pelrelio.sync.GeoSync;
import com.pelrelio.sync.NotificationSource;

import app.attrs.InterfacePrefs;

class UnlinkSyncCallback implements NotificationSource
{
    final DeviceSettingsActivity activity;
    final boolean unlinkLast;
    final CheckBox removeBox;

    UnlinkSyncCallback(DeviceSettingsActivity activity, boolean unlinkLast, CheckBox removeBox) {
        this.activity = activity;
        this.unlinkLast = unlinkLast;
        this.removeBox = removeBox;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isHandled(int seed) {
        return com.pelrelio.sync.ItemFilter.accepts(this, seed);
    }

    @Override
    public void reset() {
        try
        {
            DeviceSettingsActivity.getProgressHelper(activity).show();
            // The && stops before the checkbox is read when unlinkLast is false, which is also
            // when showUnlinkDialog hides the box. Example: a single phone with the box ticked
            // gives true; with several phones the result is false.
            boolean removeRemote = (unlinkLast && removeBox.isChecked());
            InterfacePrefs prefs = InterfacePrefs.getInstance(activity);
            // UnlinkResultCallback clears this flag again on error or success.
            prefs.setUnlinkLastStarted(DeviceRepository.SELECTED, unlinkLast);
            prefs.setUnlinkFromApp(DeviceRepository.SELECTED, true);
            if (removeRemote) {
                FbHistorySync.resetSync(activity, DeviceRepository.SELECTED);
                BrowserHistorySync.resetSync(activity, DeviceRepository.SELECTED);
                YoutubeHistorySync.resetSync(activity, DeviceRepository.SELECTED);
                GeoSync.refresh(DeviceRepository.SELECTED);
            }
            CloudFunctions.unlinkDeviceRemote(activity, DeviceRepository.SELECTED, removeRemote, new UnlinkResultCallback(this, prefs, removeRemote));
        } catch (Exception ex) {
            Log.e("AdvancedMainActivity", ex.toString());
        }
    }
}
