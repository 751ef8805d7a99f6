package com.pelrelio.sync;

import android.content.Context;

import app.attrs.InterfacePrefs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The devices linked to the signed-in account (DeviceSyncManager fills them from dp/<email>/de)
 * and the selected one, which every screen reads as SELECTED. Both are kept in the "interface"
 * preferences, so SELECTED is restored when a repository is created.
 */
public class DeviceRepository {

	public static String SELECTED = "";

	private final InterfacePrefs prefs;

	public DeviceRepository(Context context) {
		prefs = InterfacePrefs.getInstance(context.getApplicationContext());
		if (SELECTED.isEmpty()) {
			SELECTED = prefs.getSNumberHijo();
		}
	}

	public ArrayList<String> getDevices() {
		try {
			ArrayList<String> devices = new Gson().fromJson(prefs.getArrayDispositivos(), new TypeToken<ArrayList<String>>() {}.getType());
			if (devices != null) {
				return devices;
			}
		} catch (Exception ignored) {
		}
		return new ArrayList<>();
	}

	public void setDevices(ArrayList<String> devices) {
		prefs.setArrayDispositivos(new Gson().toJson(devices));
	}

	/**
	 * One PhoneData per linked device, in the stored order.
	 */
	public ArrayList<PhoneData> getList() {
		ArrayList<PhoneData> list = new ArrayList<>();
		for (String device : getDevices()) {
			list.add(new PhoneData(device, "", 0, 0));
		}
		return list;
	}

	public boolean isEmpty() {
		return getDevices().isEmpty();
	}

	public boolean exists(String device) {
		return getDevices().contains(device);
	}

	/**
	 * The device to select when the selected one is no longer linked (the first linked device), or
	 * "" when the selection holds or no device is linked.
	 */
	public String requestInitDevice(Context context) {
		ArrayList<String> devices = getDevices();
		return devices.isEmpty() || devices.contains(SELECTED) ? "" : devices.get(0);
	}

	/**
	 * Another device selected is told to the running sync session, whose listeners (the open
	 * screens) then hear onReset and show that device.
	 */
	public void selectDevice(String device) {
		boolean changed = !device.equals(SELECTED);
		SELECTED = device;
		prefs.setSNumberHijo(device);
		LocalSyncService session = LocalSyncService.getInstance(null);
		if (changed && session != null) {
			session.onDeviceSelected();
		}
	}
}
