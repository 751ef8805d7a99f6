/*
 * Listens to the filter sync that SyncLauncher.fetchAndSync starts. When that sync has loaded, it
 * stops the sync and requests the device home profile, handing itself to FetchListener so later
 * stages keep its key and source.
 */
package com.pelrelio.sync;

import android.content.Context;

class FetchCallback implements SyncListener {
    final Context context;
    final String key;
    final NotificationSource source;

    FetchCallback(Context context, String key, NotificationSource source) {
        this.context = context;
        this.key = key;
        this.source = source;
    }

    @Override public void onStart() {}
    @Override public void onUpdated() {}

    @Override
    public void onLoaded() {
        FilterSyncManager.stopFilterSync(this);
        CloudFunctions.getDeviceHomeProfile(context, key, new FetchListener(this));
    }

    @Override
    public void onCanceled() {
        source.isReady();
    }
}
