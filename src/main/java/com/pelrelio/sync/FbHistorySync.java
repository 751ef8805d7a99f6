package com.pelrelio.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.history.FilterHistoryStore;

import com.pelrelio.parent.audit.DataFilterHistory;

import database.wrapper.EmptyCallbacks;
import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.TaskCallback;
import database.wrapper.ValueListener;

import java.util.ArrayList;

/**
 * The child device's history, which the device writes to the database, one entry under its own
 * key with the fields of DataFilterHistory: its blocks under navfamily/<device> (this class), its
 * navigations under eventfamily/<device> (BrowserHistorySync) and its videos under
 * searchfamily/<device> (YoutubeHistorySync), each copied into the FilterHistoryStore of the same
 * kind. A sync reads the node into the store, a delete removes one entry from the node and the
 * store, a reset removes the node and the stored entries. The screens hear the results on the main
 * thread, since they draw from them.
 */
public class FbHistorySync {

	static final int NAVIGATIONS = 0;
	static final int BLOCKS = 1;
	static final int VIDEOS = 2;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void sync(Context context, String device, SyncResultListener listener) {
		read(context, device, BLOCKS, listener);
	}

	public static void syncEntry(Context context, String device, FilterHistoryStore store, DataFilterHistory item, int[] groups, NotificationSource source) {
		delete(device, BLOCKS, store, item, source);
	}

	public static void resetSync(Context context, String device) {
		reset(context, device, BLOCKS);
	}

	private static ReferenceWrapper getRef(String device, int kind) {
		switch (kind) {
			case NAVIGATIONS:
				return DatabasePaths.getEventFamilyRef(device);
			case BLOCKS:
				return DatabasePaths.getNavFamilyRef(device);
			default:
				return DatabasePaths.getSearchFamilyRef(device);
		}
	}

	/**
	 * Replaces the stored entries of this kind with the node's; an absent node leaves none.
	 */
	static void read(Context context, final String device, final int kind, final SyncResultListener listener) {
		final Context appContext = context.getApplicationContext();
		getRef(device, kind).addValueListener(new ValueListener() {
			@Override
			public void onValueChanged(SnapshotWrapper snapshot) {
				ArrayList<DataFilterHistory> items = new ArrayList<>();
				for (SnapshotWrapper entry : snapshot.getChildren()) {
					items.add(new DataFilterHistory(entry.getKey(),
							SyncHelper.getInt(entry, "tipoFiltro", 0),
							SyncHelper.getNestedString(entry, "url", ""),
							SyncHelper.getNestedString(entry, "valbloq", ""),
							SyncHelper.getNestedString(entry, "fechaInicio", ""),
							SyncHelper.getNestedString(entry, "fechaFin", ""),
							SyncHelper.getNestedString(entry, "ip", ""),
							SyncHelper.getInt(entry, "duracion", 0),
							SyncHelper.getInt(entry, "imgLogo", 0),
							SyncHelper.getInt(entry, "accion", 0)));
				}
				FilterHistoryStore store = new FilterHistoryStore(appContext, device, kind, 0);
				store.setItems(items);
				store.save();
				mainHandler.post(listener::onSuccess);
			}

			@Override
			public void onError(EventResult error) {
				mainHandler.post(listener::onError);
			}
		});
	}

	/**
	 * The source hears reset once the entry is gone from the node and the store, isReady when the
	 * database refused.
	 */
	static void delete(String device, int kind, final FilterHistoryStore store, final DataFilterHistory item, final NotificationSource source) {
		getRef(device, kind).child(item.getKey()).setValue(null, new TaskCallback() {
			@Override
			public void onSuccess() {
				store.remove(item);
				store.save();
				mainHandler.post(source::reset);
			}

			@Override
			public void onCanceled() {
				EmptyCallbacks.noOp(this);
			}

			@Override
			public void onFailure(Exception exception) {
				mainHandler.post(source::isReady);
			}
		});
	}

	static void reset(Context context, String device, int kind) {
		getRef(device, kind).removeValue();
		FilterHistoryStore store = new FilterHistoryStore(context, device, kind, 0);
		store.setItems(new ArrayList<>());
		store.save();
	}
}
