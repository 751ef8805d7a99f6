/*
 * Completion handler for the update that FamilyUploader sends. On success it stores the uploader's
 * saved school filter for the key, queues notification 9 and calls reset on the caller's source;
 * on failure it calls isReady.
 */
package com.pelrelio.sync;

import database.wrapper.EmptyCallbacks;
import database.wrapper.TaskCallback;

class FamilyUploadCallback implements TaskCallback {
    final FamilyUploader uploader;

    FamilyUploadCallback(FamilyUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void onSuccess() {
        uploader.pref.setFamilySchoolFilter(uploader.key, uploader.save);
        SyncManager.queueNotification(uploader.key, 9, AuthSyncManager.getUserEmail(), "");
        uploader.notificationSource.reset();
    }

    @Override
    public void onCanceled() {
        EmptyCallbacks.noOp(this);
    }

    @Override
    public void onFailure(Exception exception) {
        uploader.notificationSource.isReady();
    }
}
