/*
 * Click listener that closes the dialog it was given when its button is tapped, ignoring any
 * exception from dismiss; PermissionCallback puts it on the confirm button of its
 * no-school-settings notice.
 */
package com.pelrelio.parent.internetperms;

import android.app.Dialog;
import android.view.View;

/**
 * Cierra un diálogo informativo al pulsar el botón.
 */
class DismissClickListener implements View.OnClickListener {
    final PermissionCallback owner;
    final Dialog dialog;

    DismissClickListener(PermissionCallback owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            dialog.dismiss();
        } catch (Exception ignore) {
            
        }
    }
}
