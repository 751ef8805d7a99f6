package com.pelrelio.parent.register;

import com.pelrelio.sync.AuthSyncManager;
import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.SyncHelper;

import app.attrs.Md5Hasher;

class ValidateListener implements CloudFunctions.RestoreUserCallback {

    final ValidateCallback callback;

    ValidateListener(ValidateCallback callback) {
        this.callback = callback;
    }

    private void onSuccessConfirm() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.getPanelState(callback.kid).step = 7;
        SplashPhoneKid.runRefreshUi(callback.kid);
        SyncHelper.showOfflineToast(callback.kid);
    }

    private void hideProgressOnly() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
    }

    private void resetStatus() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.getPanelState(callback.kid).step = 7;
        SplashPhoneKid.runConnectToServer(callback.kid);
        SplashPhoneKid.runSwitchPage(callback.kid, 8);
        SplashPhoneKid.runRefreshUi(callback.kid);
    }

    private void handleFailure() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.getPanelState(callback.kid).step = 7;
        SplashPhoneKid.runConnectToServer(callback.kid);
        SplashPhoneKid.runSwitchPage(callback.kid, 8);
        SplashPhoneKid.runRefreshUi(callback.kid);
    }

    private void handleDenied() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.getPanelState(callback.kid).step = 7;
        SplashPhoneKid.runConnectToServer(callback.kid);
        SplashPhoneKid.runSwitchPage(callback.kid, 8);
        SplashPhoneKid.runRefreshUi(callback.kid);
    }

    private void navigateNext() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.setPinErrorPending(callback.kid, true);
        if (SplashPhoneKid.isPinFailed(callback.kid)) {
            callback.kid.finish();
        } else {
            callback.kid.showPinEntryDialog();
        }
    }

    private void handleTimeoutError() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.getPanelState(callback.kid).step = 7;
        SplashPhoneKid.runConnectToServer(callback.kid);
        SplashPhoneKid.runSwitchPage(callback.kid, 8);
        SplashPhoneKid.runRefreshUi(callback.kid);
    }

    private void verifyOrRegister(boolean hasAccount, String email) {
        if (hasAccount) {
            SplashPhoneKid.runStartPinLogin(callback.kid);
        } else {
            AuthSyncManager.signInWithCallback(
                    callback.kid, email,
                    Md5Hasher.md5KeyedHash(email, SplashPhoneKid.getPinEnter(callback.kid)),
                    new RegistrationListener(this, email));
        }
    }

    @Override
    public void onError() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::onSuccessConfirm);
        }
    }

    @Override
    public void onSuccess() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::hideProgressOnly);
        }
    }

    @Override
    public void onNotFound() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::resetStatus);
        }
    }

    @Override
    public void onInvalidEmail() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::navigateNext);
        }
    }

    @Override
    public void onLimit() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::handleFailure);
        }
    }

    @Override
    public void onAlreadyRestored() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(() -> verifyOrRegister(callback.hasAccount, callback.email));
        }
    }

    @Override
    public void onDisabled() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::handleDenied);
        }
    }

    @Override
    public void onWrongCode() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::handleTimeoutError);
        }
    }
}
