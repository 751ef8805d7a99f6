package com.pelrelio.sync;

/**
 * Listener of the shared watchers (FamilySync, FilterSyncManager, DeviceSyncManager(2),
 * SyncManager): onLoaded when their data has been read into the local stores, onCanceled when the
 * database refused it, onUpdated before a write starts and onStart once it has ended.
 */
public interface SyncListener {
	void onStart();

	void onUpdated();

	void onLoaded();

	void onCanceled();
}
