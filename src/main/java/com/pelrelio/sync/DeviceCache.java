package com.pelrelio.sync;

import android.content.Context;

import app.dialogs.BlockedUrlStore;

/**
 * The lists kept on this phone for one device: the family lists (BlockedUrlStore 0 to 5, which
 * FamilySync fills) and their saved copies (6 to 11, FilterSyncManager). clear empties them, so
 * that the next registration fills them from the server alone.
 */
public class DeviceCache {

	private final String device;

	public DeviceCache(Context context, String device) {
		this.device = device;
	}

	public void clear(Context context) {
		for (int type = 0; type < 12; type++) {
			BlockedUrlStore store = new BlockedUrlStore(context, device, type);
			store.clear();
			store.save();
		}
	}
}
