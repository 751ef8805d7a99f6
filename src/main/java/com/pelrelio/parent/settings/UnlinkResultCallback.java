/*
 * Handles the reply to a remote unlink of the selected device. Errors and successes clear the
 * unlink-last flag and refresh the settings list. When the reply says the device is not linked,
 * the code either refreshes, for a plain unlink with devices still stored, or wipes the
 * preferences, sets the phone-kid start flag and posts finishRunnable to close the task's
 * activities.
 */
package com.pelrelio.parent.settings;

import android.util.Log;

import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.CloudFunctions;

import app.attrs.InterfacePrefs;

class UnlinkResultCallback implements CloudFunctions.DeviceUnlinkCallback {
    final UnlinkSyncCallback owner;
    final InterfacePrefs prefs;
    /**
     * True when UnlinkSyncCallback also reset the synced history and location, which happens only
     * for a single-phone unlink with the delete box checked.
     */
    final boolean removeRemote;

    UnlinkResultCallback(UnlinkSyncCallback unlinkSyncCallback, InterfacePrefs prefs, boolean removeRemote) {
        owner = unlinkSyncCallback;
        this.prefs = prefs;
        this.removeRemote = removeRemote;
    }

    @Override
    public void onError() {
        try {
            prefs.setUnlinkLastStarted(DeviceRepository.SELECTED, false);
            DeviceSettingsActivity.runRefreshDevices(owner.activity);
        } catch (Exception ex) {
            Log.e("AdvancedMainActivity", ex.toString());
        }
    }

    @Override
    public void onSuccess() {
        try {
            prefs.setUnlinkLastStarted(DeviceRepository.SELECTED, false);
            DeviceSettingsActivity.runRefreshDevices(owner.activity);
        } catch (Exception ex) {
            Log.e("AdvancedMainActivity", ex.toString());
        }
    }

    @Override
    public void onNotLinked() {
        try {
            if (removeRemote) {
                try {
                    InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(owner.activity);
                    // setInicioPhoneKid is written after clearAll, so the wipe cannot overwrite
                    // it; the settings screen's onResume also checks it and posts finishRunnable.
                    interfacePrefs.clearAll();
                    interfacePrefs.setInicioPhoneKid(true);
                } catch (Exception ignored) {}
                DeviceSettingsActivity.getMainHandler(owner.activity).post(DeviceSettingsActivity.getFinishRunnable(owner.activity));
            } else {
                DeviceRepository deviceRepository = new DeviceRepository(owner.activity);
                // With devices still stored the list just refreshes; with none left the app is
                // reset the same way as in the remove branch.
                if (!deviceRepository.getList().isEmpty())
                    DeviceSettingsActivity.runRefreshDevices(owner.activity);
                else {
                    try {
                        InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(owner.activity);
                        interfacePrefs.clearAll();
                        interfacePrefs.setInicioPhoneKid(true);
                    } catch (Exception ignored) {}
                    DeviceSettingsActivity.getMainHandler(owner.activity).post(DeviceSettingsActivity.getFinishRunnable(owner.activity));
                }
            }
        } catch (Exception ex) {
            Log.e("AdvancedMainActivity", ex.toString());
        }
    }
}
