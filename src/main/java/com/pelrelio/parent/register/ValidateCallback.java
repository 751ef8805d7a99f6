/*
 * A NotificationSource whose reset starts restoreParentUser with the stored email, code and
 * kid.pinr and hands the result to a ValidateListener. hasAccount is read only there, to choose
 * between login and sign-in.
 */
package com.pelrelio.parent.register;

import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.NotificationSource;

class ValidateCallback implements NotificationSource {

    final SplashPhoneKid kid;
    final String code;
    final String email;
    final boolean hasAccount;

    ValidateCallback(SplashPhoneKid kid, String email, String code, boolean hasAccount) {
        this.kid = kid;
        this.email = email;
        this.code = code;
        this.hasAccount = hasAccount;
    }

    private void hideProgress() {
        kid.resetPinHelper();
    }

    @Override
    public boolean isReady() {
        // Hides the progress on the UI thread unless kid is finishing; the answer is always false.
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
        CloudFunctions.restoreParentUser(kid, email, code, kid.pinr, new ValidateListener(this));
    }
}
