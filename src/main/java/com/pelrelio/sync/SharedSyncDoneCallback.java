/*
 * Last step of the shared-category rewrite. On success it queues notification code 5 for the
 * owner's package and calls notifyRequestFailed; a failure calls only notifyRequestFailed, and a
 * cancel does nothing.
 */
package com.pelrelio.sync;

import database.wrapper.EmptyCallbacks;
import database.wrapper.TaskCallback;

class SharedSyncDoneCallback implements TaskCallback {
    final SharedMarkersCallback markersCallback;

    SharedSyncDoneCallback(SharedMarkersCallback markersCallback) {
        this.markersCallback = markersCallback;
    }

    @Override
    public void onSuccess() {
        SyncManager.queueNotification(markersCallback.owner.ppn, 5, AuthSyncManager.getUserEmail(), "");
        FamilySync.notifyRequestFailed();
    }

    @Override
    public void onCanceled() {
        EmptyCallbacks.noOp(this);
    }

    @Override
    public void onFailure(Exception exception) {
        FamilySync.notifyRequestFailed();
    }
}
