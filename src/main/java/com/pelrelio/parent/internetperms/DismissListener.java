/*
 * Dismiss listener that calls dismiss again on the dialog reporting its dismissal and ignores any
 * exception; PermissionCallback sets it on the same notice whose button uses DismissClickListener.
 */
package com.pelrelio.parent.internetperms;

import android.content.DialogInterface;

/**
 * Cierra un diálogo informativo al descartarse.
 */
class DismissListener implements DialogInterface.OnDismissListener {
    final PermissionCallback owner;

    DismissListener(PermissionCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        try {
            arg0.dismiss();
        } catch (Exception ignore) {
            
        }
    }
}
