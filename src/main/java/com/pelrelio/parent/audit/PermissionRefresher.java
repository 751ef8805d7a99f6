/*
 * A NotificationSource given to YoutubeHistorySync.deleteSyncedHistory. Its reset asks the held
 * activity to start a refresh, isHandled defers to ItemFilter, and isReady always answers false.
 */
package com.pelrelio.parent.audit;

import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.NotificationSource;

class PermissionRefresher implements NotificationSource {
    final LastVideosActivity activity;

    PermissionRefresher(LastVideosActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isHandled(int type) {
        return ItemFilter.accepts(this, type);
    }

    @Override
    public void reset() {
        try {
            LastVideosActivity.requestRefresh(activity);
        } catch (Exception ignore) {
        }
    }
}
