package com.pelrelio.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.pelrelio.parent.geo.GeoItem;

import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.ValueListener;

import java.util.ArrayList;
import java.util.Vector;

import app.attrs.InterfacePrefs;

/**
 * Watches the positions that the child's device writes under positionfamily/<device>, one child a
 * position ({latitud, longitud, fecha yyyyMMddHHmmss UTC, radio, keyEnd}), keeps them in the app's
 * preferences (InterfacePrefs.setArrayGeo, a JSON list of GeoItem that data.GeoItemLoader reads)
 * and tells its listeners through onLoaded. One device is watched at a time.
 */
public class GeoSync {

	private static Context appContext;

	private static final Vector<SyncListener> listeners = new Vector<>();
	private static ReferenceWrapper geoRef = null;
	private static String watched = "";

	private static final ValueListener geoListener = new ValueListener() {
		@Override
		public void onValueChanged(SnapshotWrapper snapshot) {
			try {
				ArrayList<GeoItem> items = new ArrayList<>();
				for (SnapshotWrapper position : snapshot.getChildren()) {
					String key = position.getKey();
					items.add(new GeoItem(key, SyncHelper.getNestedString(position, "keyEnd", key),
							SyncHelper.getDouble(position, "latitud", 0), SyncHelper.getDouble(position, "longitud", 0),
							"0", SyncHelper.getNestedString(position, "fecha", ""), SyncHelper.getDouble(position, "radio", 0), 0));
				}
				InterfacePrefs.getInstance(appContext).setArrayGeo(snapshot.getKey(), new Gson().toJson(items));
			} catch (Exception ignored) {
			}
			synchronized (listeners) {
				for (SyncListener listener : new ArrayList<>(listeners)) {
					listener.onLoaded();
				}
			}
		}

		@Override
		public void onError(EventResult databaseError) {
			synchronized (listeners) {
				for (SyncListener listener : new ArrayList<>(listeners)) {
					listener.onCanceled();
				}
			}
		}
	};

	/**
	 * Adds the listener and watches the device's positions; another device watched before is let
	 * go, and a listener joining a watch already running hears onLoaded at once. keepSynced is handed to the database reference, as the other watchers do.
	 */
	public static void subscribe(Context context, String device, boolean keepSynced, SyncListener listener) {
		try {
			appContext = context.getApplicationContext();
			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.addElement(listener);
				}
				if (geoRef != null && !watched.equals(device)) {
					geoRef.removeValueListener(geoListener);
					geoRef = null;
				}
				if (geoRef == null) {
					watched = device;
					geoRef = DatabasePaths.getPositionFamilyRef(device);
					geoRef.addValueListenerSynced(geoListener);
				} else {
					// The positions of the device already watched are kept: the listener hears so.
					listener.onLoaded();
				}
				geoRef.setKeepSynced(keepSynced);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The last listener leaving stops the watch.
	 */
	public static void unsubscribe(SyncListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			if (listeners.isEmpty() && geoRef != null) {
				geoRef.removeValueListener(geoListener);
				geoRef = null;
				watched = "";
			}
		}
	}

	/**
	 * The settings' reset: the device's positions are deleted in the database, as the history
	 * reset deletes its nodes, and the kept copy is dropped; a running watch hears the deletion.
	 * Before any subscription the context that the sync layer keeps is used.
	 */
	public static void refresh(String device) {
		try {
			DatabasePaths.getPositionFamilyRef(device).removeValue();
			InterfacePrefs.getInstance(appContext != null ? appContext : SyncHelper.appContextRef.get()).setArrayGeo(device, "");
		} catch (Exception ignored) {
		}
	}
}
