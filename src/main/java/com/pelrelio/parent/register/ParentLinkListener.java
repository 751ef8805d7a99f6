package com.pelrelio.parent.register;

import app.view.OptionsFragment;

import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.SyncHelper;

class ParentLinkListener implements CloudFunctions.ForgotPinCallback {

    final ParentLinkCallback callback;

    ParentLinkListener(ParentLinkCallback callback) {
        this.callback = callback;
    }

    private void finishLinkSuccess() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.runRefreshUi(callback.kid);
        SyncHelper.showOfflineToast(callback.kid);
    }

    private void hideProgressOnly() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
    }

    private void handleDenied() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.getPanelState(callback.kid).step = 7;
        SplashPhoneKid.runConnectToServer(callback.kid);
        SplashPhoneKid.runSwitchPage(callback.kid, 8);
        SplashPhoneKid.runRefreshUi(callback.kid);
    }

    private void handleError() {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        SplashPhoneKid.getPanelState(callback.kid).step = 7;
        SplashPhoneKid.runConnectToServer(callback.kid);
        SplashPhoneKid.runSwitchPage(callback.kid, 8);
        SplashPhoneKid.runRefreshUi(callback.kid);
    }

    private void handleResult(boolean usbMode) {
        SplashPhoneKid.runResetPinHelper(callback.kid);
        if (usbMode) {
            SplashPhoneKid.getPanelState(callback.kid).step = 14;
            SplashPhoneKid.updateRequired = true;
            ((OptionsFragment) callback.kid.pagerAdapter.getItem(5)).refreshView();
        } else {
            SplashPhoneKid.setWaitMailPin(callback.kid, true);
            SplashPhoneKid.getPanelState(callback.kid).step = 15;
            SplashPhoneKid.updateRequired = true;
        }
        SplashPhoneKid.runResetPinAndShow(callback.kid);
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
