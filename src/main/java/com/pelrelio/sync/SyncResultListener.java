package com.pelrelio.sync;

/**
 * Callback pair for a sync outcome with no payload: onSuccess or onError.
 */
public interface SyncResultListener {
	void onSuccess();

	void onError();
}
