/*
 * A NotificationSource whose reset sends the parent forgot-PIN request for the stored email and
 * code; it hands the outcome to a ParentLinkListener, which reads kid and success back from this
 * object.
 */
package com.pelrelio.parent.register;

import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.NotificationSource;

class ParentLinkCallback implements NotificationSource {

    final SplashPhoneKid kid;
    final String code;
    final String email;
    final boolean success;

    ParentLinkCallback(SplashPhoneKid kid, String email, String code, boolean success) {
        this.kid = kid;
        this.email = email;
        this.code = code;
        this.success = success;
    }

    private void hideProgress() {
        kid.resetPinHelper();
    }

    @Override
    public boolean isReady() {
        // Hides the progress through resetPinHelper on the UI thread unless kid is finishing, and
        // always answers false.
        if (!kid.isFinishing()) {
            kid.runOnUiThread(this::hideProgress);
        }
        return false;
    }

    @Override
    public boolean isHandled(int sourceType) {
        return ItemFilter.accepts(this, sourceType);
    }

    @Override
    public void reset() {
        CloudFunctions.requestParentForgotPin(kid, email, code, new ParentLinkListener(this));
    }
}
