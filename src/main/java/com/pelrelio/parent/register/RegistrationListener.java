/*
 * Continues the new-account path after ValidateListener starts a sign-in. onSuccess sends kid back
 * to page 8 with operation 7, while onSignedIn stores the account and waits for the network
 * through RegistrationSyncCallback. Both methods call kid directly, without runOnUiThread or an
 * isFinishing check.
 */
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
        validateListener.callback.kid.resetPinHelper();
        validateListener.callback.kid.state.operation = 7;
        validateListener.callback.kid.connectToServer();
        validateListener.callback.kid.switchPage(8);
        validateListener.callback.kid.refreshUi();
    }

    @Override
    public void onSignedIn() {
        validateListener.callback.kid.hideControls();

        InterfacePrefs prefs = InterfacePrefs.getInstance(validateListener.callback.kid);
        // The account name, PIN and inicio flag are written before the sync callback is registered
        // with runWhenOnline.
        prefs.setAccountName(email);
        prefs.setPin(validateListener.callback.kid.pinr);
        prefs.setInicioPhoneKid(false);

        SyncHelper.runWhenOnline(validateListener.callback.kid, new RegistrationSyncCallback(this));
    }
}
