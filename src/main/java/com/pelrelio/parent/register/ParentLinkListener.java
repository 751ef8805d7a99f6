/*
 * Receives the outcome of the forgot-PIN request and applies it to the SplashPhoneKid held in the
 * ParentLinkCallback. Each callback does nothing if kid is finishing and otherwise posts a handler
 * to the UI thread. Every handler starts with resetPinHelper.
 */
package com.pelrelio.parent.register;

import app.pages.OptionsFragment;

import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.SyncHelper;

class ParentLinkListener implements CloudFunctions.ForgotPinCallback {

    final ParentLinkCallback callback;

    ParentLinkListener(ParentLinkCallback callback) {
        this.callback = callback;
    }

    private void finishLinkSuccess() {
        callback.kid.resetPinHelper();
        callback.kid.refreshUi();
        SyncHelper.showOfflineToast(callback.kid);
    }

    private void hideProgressOnly() {
        callback.kid.resetPinHelper();
    }

    private void handleDenied() {
        callback.kid.resetPinHelper();
        // operation is set before connectToServer, switchPage(8) and refreshUi, so those calls
        // already run with value 7. handleError below repeats the same steps.
        callback.kid.state.operation = 7;
        callback.kid.connectToServer();
        callback.kid.switchPage(8);
        callback.kid.refreshUi();
    }

    private void handleError() {
        callback.kid.resetPinHelper();
        callback.kid.state.operation = 7;
        callback.kid.connectToServer();
        callback.kid.switchPage(8);
        callback.kid.refreshUi();
    }

    private void handleResult(boolean usbMode) {
        callback.kid.resetPinHelper();
        // usbMode is the success flag given to ParentLinkCallback. True selects operation 14 and
        // refreshes pager item 5, which must be an OptionsFragment or the cast throws on the UI
        // thread. False sets waitMailPin and operation 15. Both branches raise the static
        // actualizar flag before resetPinAndShow.
        if (usbMode) {
            callback.kid.state.operation = 14;
            SplashPhoneKid.actualizar = true;
            ((OptionsFragment) callback.kid.pagerAdapter.getItem(5)).refreshView();
        } else {
            callback.kid.waitMailPin = true;
            callback.kid.state.operation = 15;
            SplashPhoneKid.actualizar = true;
        }
        callback.kid.resetPinAndShow();
    }

    @Override
    public void onError() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::finishLinkSuccess);
        }
    }

    @Override
    public void onSuccess() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::hideProgressOnly);
        }
    }

    @Override
    public void onCodeSent() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::handleDenied);
        }
    }

    @Override
    public void onRetryLater() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(() -> handleResult(callback.success));
        }
    }

    @Override
    public void onSecurityFailed() {
        if (!callback.kid.isFinishing()) {
            callback.kid.runOnUiThread(this::handleError);
        }
    }
}
