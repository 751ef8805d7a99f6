package com.pelrelio.sync;

/**
 * Listener of the LocalSyncService session: onStateChanged when the connection comes or goes,
 * onReset when the account's device list has been read again or another device is selected,
 * onSync when the signed-in account is gone.
 */
public interface SyncListener2 {
	void onStateChanged(boolean connected);

	void onSync();

	void onReset();
}
