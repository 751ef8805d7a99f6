package com.pelrelio.sync;

import android.content.Context;

import app.history.SimpleFilterHistoryStore;

import com.pelrelio.parent.audit.DataFilterHistory;

/**
 * The child device's videos, under searchfamily/<device> (see FbHistorySync).
 */
public class YoutubeHistorySync {

	public static void sync(Context context, String device, SyncResultListener listener) {
		FbHistorySync.read(context, device, FbHistorySync.VIDEOS, listener);
	}

	public static void deleteSyncedHistory(Context context, String device, SimpleFilterHistoryStore store, DataFilterHistory item, int[] groups, NotificationSource source) {
		FbHistorySync.delete(device, FbHistorySync.VIDEOS, store, item, source);
	}

	public static void resetSync(Context context, String device) {
		FbHistorySync.reset(context, device, FbHistorySync.VIDEOS);
	}
}
