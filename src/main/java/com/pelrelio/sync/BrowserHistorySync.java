package com.pelrelio.sync;

import android.content.Context;

import app.history.FilterHistoryStore;

import com.pelrelio.parent.audit.DataFilterHistory;

/**
 * The child device's navigations, under eventfamily/<device> (see FbHistorySync).
 */
public class BrowserHistorySync {

	public static void sync(Context context, String device, SyncResultListener listener) {
		FbHistorySync.read(context, device, FbHistorySync.NAVIGATIONS, listener);
	}

	public static void deleteSyncedHistory(Context context, String device, FilterHistoryStore store, DataFilterHistory item, int[] groups, NotificationSource source) {
		FbHistorySync.delete(device, FbHistorySync.NAVIGATIONS, store, item, source);
	}

	public static void resetSync(Context context, String device) {
		FbHistorySync.reset(context, device, FbHistorySync.NAVIGATIONS);
	}
}
