package com.pelrelio.parent.register;

import app.common.DialogSerial;

class ScanResultListener implements DialogSerial.SerialCallback {

    final SplashPhoneKid kid;

    ScanResultListener(SplashPhoneKid kid) {
        this.kid = kid;
    }

    @Override
    public void onSerialEntered(String serial) {
        try {
            SplashPhoneKid.runApplyQrSerial(kid, serial);
        } catch (Exception ex1) {
        }
    }

    @Override
    public void onCanceled() {
        try {
            SplashPhoneKid.runResetToQrScan(kid);
        } catch (Exception ex1) {
        }
    }
}
