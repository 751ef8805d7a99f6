package com.pelrelio.sync;

import android.content.Context;

import app.dialogs.BlockedUrlStore;

/**
 * The lists kept on this phone for one device. clear empties the saved copies (BlockedUrlStore 6
 * to 11), which FilterSyncManager adds to from savefamily/<device> each time it starts, so that an
 * entry gone from the server does not stay. The family lists (0 to 5) are left alone: FamilySync
 * empties and fills them itself whenever it reads family/<device>, and a registration for the
 * device it already watches reads nothing again.
 */
public class DeviceCache {

	private final String device;

	public DeviceCache(Context context, String device) {
		this.device = device;
	}

	public void clear(Context context) {
		for (int type = 6; type < 12; type++) {
			BlockedUrlStore store = new BlockedUrlStore(context, device, type);
			store.clear();
			store.save();
		}
	}
}
