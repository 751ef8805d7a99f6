/*
 * Carries one tap on the third setting's grid until SyncHelper runs it with the device online.
 * reset loads the stored parent settings of the selected device into a SettingsState and sets
 * variant A for grid position 0 or variant B for any other position. It then has the activity
 * write the state; any exception is only logged. isReady always returns false.
 */
package com.pelrelio.parent.androidsettings;

import android.util.Log;

import app.attrs.InterfacePrefs;

import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.NotificationSource;

import settings.SettingsState;

class ThirdOptionUpdater implements NotificationSource {
    final AndroidSettingsActivity activity;
    final int option;

    ThirdOptionUpdater(AndroidSettingsActivity activity, int option) {
        this.activity = activity;
        this.option = option;
    }

    @Override
    public void reset() {
        try {
            InterfacePrefs prefs = InterfacePrefs.getInstance(activity);
            SettingsState currentSetting = new SettingsState(prefs.getFamilyAndSettingsParent(DeviceRepository.SELECTED));
            if (option == 0) {
                currentSetting.setThirdOptionA(true);
            } else {
                currentSetting.setThirdOptionB(true);
            }

            // The write's completion callback is a no-op, so nothing is redrawn from here.
            AndroidSettingsActivity.callApplySetting(activity,currentSetting);
        } catch (Exception e) {
            Log.d("ASettings", Log.getStackTraceString(e));
        }
    }


    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isHandled(int showNotification) {
        return ItemFilter.accepts(this, showNotification);
    }
}
