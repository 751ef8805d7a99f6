/*
 * Applies the result of the parent restore request to the SplashPhoneKid held in ValidateCallback.
 * Each callback does nothing if kid is finishing and otherwise posts its handler to the UI thread,
 * and every handler starts with resetPinHelper. onAlreadyRestored leads either to login or to an
 * AuthSyncManager sign-in with a RegistrationListener, whose success continues in
 * RegistrationSyncCallback.
 */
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
        // This is what onError runs: it sets operation 7 and refreshes without connectToServer or
        // switchPage, then shows the offline toast.
        callback.kid.resetPinHelper();
        callback.kid.state.operation = 7;
        callback.kid.refreshUi();
        SyncHelper.showOfflineToast(callback.kid);
    }

    private void hideProgressOnly() {
        callback.kid.resetPinHelper();
    }

    private void resetStatus() {
        // resetStatus, handleFailure, handleDenied and handleTimeoutError all run the same steps.
        // operation 7 is set first, so connectToServer, switchPage(8) and refreshUi run with it.
        callback.kid.resetPinHelper();
        callback.kid.state.operation = 7;
        callback.kid.connectToServer();
        callback.kid.switchPage(8);
        callback.kid.refreshUi();
    }

    private void handleFailure() {
        callback.kid.resetPinHelper();
        callback.kid.state.operation = 7;
        callback.kid.connectToServer();
        callback.kid.switchPage(8);
        callback.kid.refreshUi();
    }

    private void handleDenied() {
        callback.kid.resetPinHelper();
        callback.kid.state.operation = 7;
        callback.kid.connectToServer();
        callback.kid.switchPage(8);
        callback.kid.refreshUi();
    }

    private void navigateNext() {
        callback.kid.resetPinHelper();
        // flag_pin2 is raised before flag_pin is checked. If flag_pin is already true, kid
        // finishes; otherwise the PIN entry dialog is shown.
        callback.kid.flag_pin2 = true;
        if (callback.kid.flag_pin) {
            callback.kid.finish();
        } else {
            callback.kid.showPinEntryDialog();
        }
    }

    private void handleTimeoutError() {
        callback.kid.resetPinHelper();
        callback.kid.state.operation = 7;
        callback.kid.connectToServer();
        callback.kid.switchPage(8);
        callback.kid.refreshUi();
    }

    private void verifyOrRegister(boolean hasAccount, String email) {
        // If hasAccount is true, the existing login is started. Otherwise a sign-in is made with
        // the email and Md5Hasher.md5KeyedHash(email, pinr) rather than pinr itself, and a
        // RegistrationListener with the same email receives the result.
        if (hasAccount) {
            callback.kid.startLogin();
        } else {
            AuthSyncManager.signInWithCallback(
                    callback.kid, email,
                    Md5Hasher.md5KeyedHash(email, callback.kid.pinr),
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
