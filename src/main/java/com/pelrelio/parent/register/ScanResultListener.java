/*
 * Forwards the serial dialog's result to kid: an entered serial goes to applyQrSerial, and a
 * cancel goes to resetToQrScan.
 */
package com.pelrelio.parent.register;

import app.common.DialogSerial;

class ScanResultListener implements DialogSerial.SerialCallback {

    final SplashPhoneKid kid;

    ScanResultListener(SplashPhoneKid kid) {
        this.kid = kid;
    }

    @Override
    public void onSerialEntered(String serial) {
        // Exceptions are swallowed, so the dialog callback never throws.
        try {
            kid.applyQrSerial(serial);
        } catch (Exception ex1) {
        }
    }

    @Override
    public void onCanceled() {
        try {
            kid.resetToQrScan();
        } catch (Exception ex1) {
        }
    }
}
