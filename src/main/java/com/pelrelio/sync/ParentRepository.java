package com.pelrelio.sync;

import android.content.Context;

import app.attrs.InterfacePrefs;

/**
 * The parent account of one device: the email SyncManager2 stores for it in the "interface"
 * preferences (devicesemailactive<device>).
 */
public class ParentRepository {

	private final InterfacePrefs prefs;
	private final String device;

	public ParentRepository(Context context, String device) {
		this.prefs = InterfacePrefs.getInstance(context.getApplicationContext());
		this.device = device;
	}

	public ParentData getParent() {
		ParentData parent = new ParentData();
		parent.email = prefs.getDevicesEmailActive(device);
		return parent;
	}
}
