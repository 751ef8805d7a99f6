/*
 * Finishes the fetch pipeline once the settings write under the region reference completes.
 * Success starts the mode-specific sync through SyncLauncher.launch, failure only calls isReady on
 * the source, and cancellation goes to EmptyCallbacks.noOp.
 */
package com.pelrelio.sync;

import android.content.Context;

import database.wrapper.EmptyCallbacks;
import database.wrapper.TaskCallback;

class FetchActionListener implements TaskCallback {
    final FetchListener listener;
    final Context context;

    FetchActionListener(FetchListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onSuccess() {
        // The key and source come from the FetchCallback that began the pipeline, reached through
        // the listener.
        SyncLauncher.launch(this.context, this.listener.callback.key, this.listener.callback.source);
    }

    @Override
    public void onCanceled() {
        EmptyCallbacks.noOp(this);
    }

    @Override
    public void onFailure(Exception error) {
        this.listener.callback.source.isReady();
    }
}
