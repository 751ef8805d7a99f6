package com.pelrelio.parent.internetperms;

/**
 * Avisa a la actividad tras un breve retraso.
 */
class RefreshRunnable implements Runnable {
    final PermissionCallback owner;

    RefreshRunnable(PermissionCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        InternetPermsActivity activity = owner.activity;
        activity.onSyncFinished();
    }
}
