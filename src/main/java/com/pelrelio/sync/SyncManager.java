/*
 * Watches notification entries for each registered client and keeps a local PhoneNotificationQueue
 * per client. Entries no older than one hour are kept locally, and older ones are deleted from the
 * database. One shared ValueListener serves all clients, and each snapshot's key tells which
 * client it belongs to. queueNotification writes new entries, and updateClients matches the set of
 * watched clients to a given list. SyncListeners hear onUpdated, onStart, onLoaded or onCanceled
 * as these steps happen.
 */
package com.pelrelio.sync;

import android.content.Context;

import database.wrapper.EmptyCallbacks;
import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.ServerValues;
import database.wrapper.SnapshotWrapper;
import database.wrapper.TaskCallback;
import database.wrapper.ValueListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Gestor compartido de sincronización de notificaciones de los clientes registrados.
 * Guarda en local las notificaciones recientes de cada cliente y borra de la base de datos las antiguas.
 */
public class SyncManager {

	private static Context appContext;

	private static final Vector<SyncListener> listeners = new Vector<>();
	/**
	 * Maps each client id to its watched reference, so a client is subscribed at most once and can
	 * later be detached.
	 */
	private static final HashMap<String, ReferenceWrapper> clients = new HashMap<>();

	private static final ValueListener clientListener = new ValueListener() {
		@Override
		public void onValueChanged(SnapshotWrapper snapshot) {
			try {
				ArrayList<String> eliminate = new ArrayList<>();
				String userid = snapshot.getKey();

				PhoneNotificationQueue pnq = new PhoneNotificationQueue(SyncManager.getAppContext(), userid);

				// Cleared first so the queue matches this snapshot exactly, with no entries left
				// from earlier changes.
				pnq.clear();

				for (SnapshotWrapper access : snapshot.getChildren()) {
					String key = access.getKey();

					// Absent fields read as 0 or an empty string.
					long ti = SyncHelper.getLong(access, "ti", 0L);
					int ac = SyncHelper.getInt(access, "ac", 0);
					String pu = SyncHelper.getNestedString(access, "pu", "");
					String ms = SyncHelper.getNestedString(access, "ms", "");

					// Entries are split by their ti value. Recent ones go to the local queue, and
					// the rest are collected and deleted together in a single update.
					if (!PhoneNotificationQueue.isOlderThanOneHour(ti)) {
						pnq.add(key, ti, ac, pu, ms);
					} else {
						eliminate.add(key);
					}
				}

				// Las entradas antiguas se borran de la base de datos
				if (eliminate.size() > 0) {
					removeDevices(userid, eliminate);
				}

				notifySynced();

			} catch (Exception e) {
				// Listeners still get onLoaded after a failure.
				notifySynced();
			}
		}

		@Override
		public void onError(EventResult databaseError) {
			try {
				notifyCanceled();
			} catch (Exception ignored) {
			}
		}
	};

	static Context getAppContext() {
		return appContext;
	}

	static void removeDevices(String userid, ArrayList<String> eliminate) {
		removeDevicesFromDatabase(userid, eliminate);
	}

	static void notifySynced() {
		notifyListenersSynced();
	}

	static void notifyStarted() {
		notifyListenersStarted();
	}

	static void notifyCanceled() {
		notifyListenersCanceled();
	}

	/**
	 * Writes this device's notification under the user's path, keyed by the new id that a push on
	 * the region reference gives.
	 */
	public static void queueNotification(String userid, int ac, String pu, String ms) {
		try {
			notifyListenersUpdated();

			ReferenceWrapper ref = DatabasePaths.getRegionRef().getReference();

			// A fresh push key, used only as the new entry's id under the user's notification
			// path.
			String deviceid = ref.push().getKey();

			String path = DatabasePaths.getNtPath(userid) + deviceid;

			Map<String, Object> update = new HashMap<>();
			update.put(path + "/ti", ServerValues.serverValues);
			update.put(path + "/ac", ac);
			update.put(path + "/pu", pu);
			update.put(path + "/ms", ms);

			// Listeners get onStart on both success and failure, but nothing when the write is
			// cancelled.
			ref.updateChildren(update, new TaskCallback() {
				@Override
				public void onSuccess() {
					SyncManager.notifyStarted();
				}

				@Override
				public void onCanceled() {
					database.wrapper.EmptyCallbacks.noOp(this);
				}

				@Override
				public void onFailure(Exception e) {
					SyncManager.notifyStarted();
				}
			});

		} catch (Exception ignored) {
			// onStart is also sent when building the update throws.
			notifyListenersStarted();
		}
	}

	/**
	 * Sends one multi-path update in which each expired entry's path is set to null, so they are
	 * removed together.
	 */
	private static void removeDevicesFromDatabase(String userid, ArrayList<String> eliminate) {
		try {
			Map<String, Object> update = new HashMap<>();

			for (String s : eliminate) {
				String path = DatabasePaths.getNtPath(userid) + s;
				update.put(path, null);
			}

			ReferenceWrapper ref = DatabasePaths.getRegionRef().getReference();
			ref.updateChildrenTask(update);

		} catch (Exception ignored) {
		}
	}

	private static void notifyListenersUpdated() {
		try {
			synchronized (listeners) {
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
					SyncListener item = e.nextElement();
					item.onUpdated();
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static void notifyListenersSynced() {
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

	private static void notifyListenersStarted() {
		try {
			synchronized (listeners) {
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
					SyncListener item = e.nextElement();
					item.onStart();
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

	public static void registerClient(Context context, String client) {
		try {
			SyncHelper.rememberContext(context);
			appContext = context.getApplicationContext();

			if (!clients.containsKey(client)) {
				ReferenceWrapper ref = DatabasePaths.getNtRef(client);
				ref.addValueListenerSynced(clientListener);
				clients.put(client, ref);
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * A new listener hears nothing until the next change. An already registered one, when loading
	 * is true, gets onLoaded at once.
	 */
	public static void addListener(Context context, boolean loading, SyncListener listener) {
		try {
			SyncHelper.rememberContext(context);
			appContext = context.getApplicationContext();

			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.addElement(listener);
				} else if (loading) {
					listener.onLoaded();
				}
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * Removals are collected first and applied after the loop, so the map is not changed while its
	 * entries are being iterated. For example, with {a, b} registered and the list [b, c], a is
	 * unregistered and c is registered.
	 */
	public static void updateClients(Context context, ArrayList<String> clientlist) {
		ArrayList<String> eliminate = new ArrayList<>();

		for (Map.Entry<String, ReferenceWrapper> entry : clients.entrySet()) {
			String client = entry.getKey();

			if (clientlist.indexOf(client) < 0) {
				eliminate.add(client);
			}
		}

		for (String client : eliminate) {
			unregisterClient(client);
		}

		for (String client : clientlist) {
			if (!clients.containsKey(client)) {
				registerClient(context, client);
			}
		}
	}

	public static void removeListener(SyncListener event) {
		try {
			synchronized (listeners) {
				listeners.remove(event);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Unknown clients are ignored.
	 */
	public static void unregisterClient(String client) {
		try {
			if (clients.containsKey(client)) {
				ReferenceWrapper ref = clients.get(client);
				ref.removeValueListener(clientListener);
				clients.remove(client);
			}

		} catch (Exception ignored) {
		}
	}
}
