/*
 * Mirrors the signed-in user's device list from the database into DeviceRepository and tells every
 * registered SyncListener when it has been read. It keeps one shared ValueListener on the path
 * dp/<user email> under the region reference. That listener is attached when addDeviceListener
 * first runs and detached when removeDeviceListener removes the last listener. All state is
 * static: the listener vector, deviceRef, the loading flag and appContext. appContext is set by
 * addDeviceListener, so the value callbacks depend on a prior call to it.
 */
package com.pelrelio.sync;

import android.content.Context;

import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.ValueListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import app.attrs.InterfacePrefs;

/**
 * Gestor compartido de sincronización de los dispositivos del usuario.
 * Mantiene un único listener de la base de datos y reparte el resultado a los listeners registrados.
 */
public class DeviceSyncManager {

	private static Context appContext;

	private static final Vector<SyncListener> listeners = new Vector<>();
	private static ReferenceWrapper deviceRef = null;

	private static boolean loading = false;

	/**
	 * Shared by every registration, so the database holds at most one subscription for this path,
	 * however many SyncListeners are registered.
	 */
	private static final ValueListener deviceListener = new ValueListener() {
		@Override
		public void onValueChanged(SnapshotWrapper snapshot) {
			try {
				DeviceSyncManager.setLoading(true);

				DeviceRepository ddr = new DeviceRepository(DeviceSyncManager.getAppContext());

				ArrayList<String> devices = new ArrayList<>();

				// Only the keys under "de" are used, not their values; an absent "de" node yields
				// an empty list, which still overwrites the stored devices.
				if (snapshot.hasChild("de")) {
					SnapshotWrapper dev = snapshot.child("de");
					for (SnapshotWrapper d : dev.getChildren()) {
						String deviceid = d.getKey();
						devices.add(deviceid);
					}
				}

				ddr.setDevices(devices);

				// Selection falls back to the first key when DeviceRepository.SELECTED is not
				// among the received keys. For example, keys [a, b] with SELECTED c select a. An
				// empty list leaves the selection untouched.
				if (devices.indexOf(DeviceRepository.SELECTED) < 0) {
					if (!devices.isEmpty()) {
						String key = devices.get(0);
						ddr.selectDevice(key);
					}
				}

				notifyLoaded();
			} catch (Exception e) {
				// Listeners still get onLoaded after a failure, so none is left waiting.
				notifyLoaded();
			}
		}

		@Override
		public void onError(EventResult databaseError) {
			try {
				DeviceSyncManager.setLoading(true);

				DeviceRepository ddr = new DeviceRepository(DeviceSyncManager.getAppContext());

				ArrayList<String> defa = new ArrayList<>();

				// On a database error the stored device list is emptied before listeners get
				// onCanceled.
				ddr.setDevices(defa);
				DeviceSyncManager.notifyCanceled();
			} catch (Exception ignored) {
			}
		}
	};

	static Context getAppContext() {
		return appContext;
	}

	static void setLoading(boolean loading) {
		DeviceSyncManager.loading = loading;
	}

	static void notifyLoaded() {
		notifyListenersLoaded();
	}

	static void notifyCanceled() {
		notifyListenersCanceled();
	}

	private static void notifyListenersLoaded() {
		try {
			synchronized (listeners) {
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
					SyncListener item = e.nextElement();
					item.onLoaded();
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static void notifyListenersCanceled() {
		try {
			synchronized (listeners) {
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
					SyncListener item = e.nextElement();
					item.onCanceled();
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static ReferenceWrapper getDevicesReference() {
		return DatabasePaths.getRegionRef().getReference().child("dp").child(AuthSyncManager.getUserEmail());
	}

	public static boolean isLoading() {
		return loading;
	}

	/**
	 * When hasTrdbChanged is false, this attaches the shared listener once. If it is already
	 * attached and the caller passed loading, it answers that one caller with onLoaded, since the
	 * data is already stored. Otherwise it refreshes the client instead of attaching.
	 */
	private static void startDeviceSync(InterfacePrefs interfacePrefs, boolean loading, SyncListener event) {
		try {
			if (!interfacePrefs.hasTrdbChanged()) {
				if (deviceRef == null) {
					DeviceSyncManager.loading = false;

					deviceRef = getDevicesReference();
					deviceRef.addValueListenerSynced(deviceListener);
					deviceRef.setKeepSynced(true);
				} else if (loading) {
					event.onLoaded();
				}
			} else {
				AuthSyncManager.refreshClient();
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * Registers event at most once. If devices are already stored, DeviceSyncManager2.syncAll runs
	 * first and startDeviceSync is its completion callback. With no stored devices, the rdb and
	 * trdb preferences are reset to the sync interval and the listener is attached straight away.
	 */
	public static void addDeviceListener(Context context, boolean loading, SyncListener event) {
		try {
			InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(context);

			SyncHelper.rememberContext(context);
			appContext = context.getApplicationContext();

			synchronized (listeners) {
				if (!listeners.contains(event)) {
					listeners.addElement(event);
				}

				DeviceRepository ddr = new DeviceRepository(appContext);

				if (!ddr.getDevices().isEmpty()) {
					DeviceSyncManager2.syncAll(context, () -> startDeviceSync(interfacePrefs, loading, event));
				} else {
					interfacePrefs.setRdb(AuthSyncManager.getSyncInterval());
					interfacePrefs.setTrdb(AuthSyncManager.getSyncInterval());

					if (!listeners.contains(event)) {
						listeners.addElement(event);
					}

					if (deviceRef == null) {
						DeviceSyncManager.loading = false;

						deviceRef = getDevicesReference();
						deviceRef.addValueListenerSynced(deviceListener);
						deviceRef.setKeepSynced(true);
					} else if (loading) {
						event.onLoaded();
					}
				}
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * Removing the last listener detaches the database listener and clears deviceRef, so the next
	 * addDeviceListener attaches again.
	 */
	public static void removeDeviceListener(SyncListener event) {
		try {
			synchronized (listeners) {
				listeners.remove(event);

				if (listeners.isEmpty()) {
					if (deviceRef != null) {
						deviceRef.removeValueListener(deviceListener);
						deviceRef = null;
						DeviceSyncManager.loading = false;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}
}
