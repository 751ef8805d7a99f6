/*
 * Handles the device home profile reply in the fetch pipeline. An error calls isReady on the
 * source and code 17 calls isHandled(1). A ready filter is turned into a settings map and written
 * under the region reference, and FetchActionListener receives the result of that write.
 */
package com.pelrelio.sync;

import android.content.Context;

import app.attrs.InterfacePrefs;
import com.pelrelio.parent.internetperms.MarkersItem;

import java.util.ArrayList;
import java.util.Map;

class FetchListener implements CloudFunctions.DeviceHomeFilterCallback {
    final FetchCallback callback;

    FetchListener(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError() {
        callback.source.isReady();
    }

    @Override
    public void onCode17() {
        callback.source.isHandled(1);
    }

    @Override
    public void onFilterReady(Context ctx, String sid, int omFlag, ArrayList<MarkersItem> marks, ArrayList<String> urls, String classId, String signature, int filterMode) {
        Map<String, Object> settings = FamilySync.buildSettingsMap(sid, marks, urls, classId, signature, filterMode);
        int mode = SyncLauncher.getSyncMode(ctx, sid);
        // Only sync modes 1 and 3 (button 3 or button 4 set, as getSyncMode reports them) store
        // the om flag, both in the map and in preferences.
        if (mode == 1 || mode == 3) {
            FamilySync.putOmFlag(callback.key, omFlag, settings);
            InterfacePrefs.getInstance(ctx).setBaseOnlyMarked(sid, omFlag);
        }
        DatabasePaths.getRegionRef().getReference().updateChildren(settings, new FetchActionListener(this, ctx));
    }
}
