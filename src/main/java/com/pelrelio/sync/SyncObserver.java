package com.pelrelio.sync;

/**
 * Told by AuthSyncManager how each sign-in ended: onSyncStart when a session is open and its
 * device list has been read, onSyncEnd when the sign-in was refused.
 */
public interface SyncObserver {
	void onSyncStart();

	void onSyncEnd();
}
