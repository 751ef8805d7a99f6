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
        SplashPhoneKid.getPanelState(listener.validateListener.callback.kid).syncFailed = true;
        SplashPhoneKid.runStopSync(listener.validateListener.callback.kid);
        SplashPhoneKid.getPanelState(listener.validateListener.callback.kid).syncDone = true;
        return false;
    }

    @Override
    public boolean isHandled(int sourceType) {
        return ItemFilter.accepts(this, sourceType);
    }

    @Override
    public void reset() {
        SplashPhoneKid.getPanelState(listener.validateListener.callback.kid).syncFailed = false;
        SplashPhoneKid.runSetLoading(listener.validateListener.callback.kid, false);
        if (!SplashPhoneKid.runBindSyncManager(listener.validateListener.callback.kid)) {
            SplashPhoneKid.runOpenMain(listener.validateListener.callback.kid);
        }
        SplashPhoneKid.getPanelState(listener.validateListener.callback.kid).syncDone = true;
    }
}
