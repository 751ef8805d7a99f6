/*
 * Runs the history and location resets chosen in the reset dialog. ApplySyncClick creates one of
 * these on each tap and hands it to SyncHelper.runWhenOnline. Its reset method reads the two flags
 * held by that click, starts the matching resets for the selected device and then closes the
 * dialog.
 */
package com.pelrelio.parent.settings;

import com.pelrelio.sync.BrowserHistorySync;
import com.pelrelio.sync.FbHistorySync;
import com.pelrelio.sync.YoutubeHistorySync;
import com.pelrelio.sync.GeoSync;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.NotificationSource;

class ApplySyncCallback implements NotificationSource {
    final ApplySyncClick owner;

    ApplySyncCallback(ApplySyncClick applySyncClick) {
        owner = applySyncClick;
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
        // Any exception from a reset skips the remaining steps, including the dismiss, and is
        // swallowed.
        try {
            // Only the value 1 triggers a step; 0 or any other value skips it.
            if(owner.resetHistory == 1) {
                FbHistorySync.resetSync(owner.activity, DeviceRepository.SELECTED);
                BrowserHistorySync.resetSync(owner.activity, DeviceRepository.SELECTED);
                YoutubeHistorySync.resetSync(owner.activity, DeviceRepository.SELECTED);
            }
            if(owner.refreshGeo == 1) {
                GeoSync.refresh(DeviceRepository.SELECTED);
            }
            owner.dialog.dismiss();
        } catch(Exception ignored) {}
    }
}
