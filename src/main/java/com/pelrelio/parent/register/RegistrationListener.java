package com.pelrelio.parent.register;

import com.pelrelio.sync.AuthSyncManager;
import com.pelrelio.sync.SyncHelper;

import app.attrs.InterfacePrefs;

class RegistrationListener implements AuthSyncManager.AuthCallback {

    final ValidateListener validateListener;
    final String email;

    RegistrationListener(ValidateListener validateListener, String email) {
        this.validateListener = validateListener;
        this.email = email;
    }

    @Override
    public void onSuccess() {
        SplashPhoneKid.runResetPinHelper(validateListener.callback.kid);
        SplashPhoneKid.getPanelState(validateListener.callback.kid).step = 7;
        SplashPhoneKid.runConnectToServer(validateListener.callback.kid);
        SplashPhoneKid.runSwitchPage(validateListener.callback.kid, 8);
        SplashPhoneKid.runRefreshUi(validateListener.callback.kid);
    }

    @Override
    public void onSignedIn() {
        SplashPhoneKid.runHideControls(validateListener.callback.kid);

        InterfacePrefs prefs = InterfacePrefs.getInstance(validateListener.callback.kid);
        prefs.setAccountName(email);
        prefs.setPin(SplashPhoneKid.getPinEnter(validateListener.callback.kid));
        prefs.setInicioPhoneKid(false);

        SyncHelper.runWhenOnline(validateListener.callback.kid, new RegistrationSyncCallback(this));
    }
}
