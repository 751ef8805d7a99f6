/*
 * A NotificationSource passed to SyncHelper.runWhenOnline once registration has signed in; it
 * reaches kid through listener.validateListener.callback.
 */
package com.pelrelio.parent.register;

import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.NotificationSource;

class RegistrationSyncCallback implements NotificationSource {

    final RegistrationListener listener;

    RegistrationSyncCallback(RegistrationListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady() {
        // Marks kid as waiting for the network, stops its sync, sets authDone and answers false.
        listener.validateListener.callback.kid.state.waitNetwork = true;
        listener.validateListener.callback.kid.stopSync();
        listener.validateListener.callback.kid.state.authDone = true;
        return false;
    }

    @Override
    public boolean isHandled(int sourceType) {
        return ItemFilter.accepts(this, sourceType);
    }

    @Override
    public void reset() {
        listener.validateListener.callback.kid.state.waitNetwork = false;
        listener.validateListener.callback.kid.setLoading(false);
        // If bindSyncManager returns false, openMain is called instead. authDone ends up true on
        // this path too.
        if (!listener.validateListener.callback.kid.bindSyncManager()) {
            listener.validateListener.callback.kid.openMain();
        }
        listener.validateListener.callback.kid.state.authDone = true;
    }
}
