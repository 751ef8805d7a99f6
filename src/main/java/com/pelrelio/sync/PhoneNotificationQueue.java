package com.pelrelio.sync;

import android.app.Activity;
import android.content.Context;

import app.attrs.InterfacePrefs;
import app.common.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The recent notifications of one device (nt/<device>), which SyncManager copies from the
 * database: a JSON object in the "interface" preferences (hijonotif<device>) holding each entry
 * under its database key as {ti, ac, pu, ms}.
 */
public class PhoneNotificationQueue {

	private final InterfacePrefs prefs;
	private final String device;

	public PhoneNotificationQueue(Context context, String device) {
		this.prefs = InterfacePrefs.getInstance(context.getApplicationContext());
		this.device = device;
	}

	/**
	 * True when the server time ti lies more than an hour before now.
	 */
	public static boolean isOlderThanOneHour(long ti) {
		return System.currentTimeMillis() - ti > 60L * 60L * 1000L;
	}

	/**
	 * Shows the message of the newest notification once: its time is kept (hijonotifultima), so a
	 * later call shows only a newer one.
	 */
	public void showLatest(Activity activity) {
		try {
			JSONObject queue = new JSONObject(prefs.getHijoNotif(device));
			long last = prefs.getHijoNotifUltima(device);
			JSONObject latest = null;
			for (Iterator<String> keys = queue.keys(); keys.hasNext(); ) {
				JSONObject entry = queue.getJSONObject(keys.next());
				if (entry.getLong("ti") > last) {
					last = entry.getLong("ti");
					latest = entry;
				}
			}
			if (latest != null) {
				prefs.setHijoNotifUltima(device, last);
				DialogUtils.showSnackbar(activity, latest.getString("ms"));
			}
		} catch (JSONException ignored) {
		}
	}

	public void clear() {
		prefs.setHijoNotif(device, "");
	}

	/**
	 * Keeps one notification: its server time, change code, the account that made the change
	 * and its message.
	 */
	public void add(String key, long ti, int ac, String pu, String ms) {
		try {
			String stored = prefs.getHijoNotif(device);
			JSONObject queue = stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
			queue.put(key, new JSONObject().put("ti", ti).put("ac", ac).put("pu", pu).put("ms", ms));
			prefs.setHijoNotif(device, queue.toString());
		} catch (JSONException ignored) {
		}
	}
}
