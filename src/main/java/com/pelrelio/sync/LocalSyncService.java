package com.pelrelio.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.common.NetworkListener;
import app.common.NetworkReceiver;

import auth.session.Credentials;
import auth.session.RainbowAuth;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The app's sync session, created with new (by JobService through initialize, or by the sign-in
 * screen) and shared through getInstance. Once an account is signed in it starts the watchers:
 * DeviceSyncManager reads the account's device list, and for those devices SyncManager2 (their
 * profile under devices/), SyncManager (their notifications under nt/) and DeviceSyncManager2
 * (their settings). Its SyncListener2s hear onReset when the device list has been read or
 * another device is selected, onStateChanged when the connection changes or the sync fails, and
 * onSync when the account is signed out. stopSync stops the watchers again.
 */
public class LocalSyncService implements SyncListener, NetworkListener, RainbowAuth.UserListener {

	private static LocalSyncService instance;

	private final Context context;
	private final Vector<SyncListener2> listeners = new Vector<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started = false;
	private boolean loaded = false;

	public LocalSyncService(Context context) {
		this.context = context.getApplicationContext();
		instance = this;
		NetworkReceiver.addListener(this);
		RainbowAuth.getInstance().addUserListener(this);
	}

	public static void initialize(Context context) {
		if (instance == null) {
			new LocalSyncService(context);
		}
	}

	/**
	 * The running session, or null before one was created.
	 */
	public static LocalSyncService getInstance(Context context) {
		return instance;
	}

	/**
	 * The session of the signed-in account, created and started when there is none yet; null when
	 * no account is signed in, in which case the screens close.
	 */
	public static LocalSyncService getInstanceOrLogin(Context context) {
		if (!AuthSyncManager.hasSession()) {
			return null;
		}
		initialize(context);
		instance.tryStart();
		return instance;
	}

	/**
	 * Called by the sign-in (false) as it opens the home menu; nothing in the app reads this state,
	 * so it is not kept.
	 */
	public static void setRedirectBlocked(boolean blocked) {
	}

	/**
	 * Called by the home menu (true) as it opens; nothing in the app reads this state, so it is not
	 * kept.
	 */
	public static void setPaused(boolean pause) {
	}

	/**
	 * Reads the account's device list again (DeviceSyncManager): with loading, the listeners hear
	 * onReset once more from the list already read. Starts the session when it has not started.
	 */
	public void refreshDevices(boolean loading) {
		if (!started) {
			tryStart();
		} else {
			DeviceSyncManager.addDeviceListener(context, loading, this);
		}
	}

	/**
	 * A listener added after the device list was read hears onReset at once.
	 */
	public void addListener(SyncListener2 listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
		if (loaded) {
			listener.onReset();
		}
	}

	public void removeListener(SyncListener2 listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts the watchers when an account is signed in; false when none is.
	 */
	public boolean tryStart() {
		if (!AuthSyncManager.hasSession()) {
			return false;
		}
		if (!started) {
			started = true;
			DeviceSyncManager.addDeviceListener(context, true, this);
		}
		return true;
	}

	/**
	 * Stops every watcher the session started (the account is signed out, or the app closes).
	 */
	public void stopSync() {
		started = false;
		loaded = false;
		DeviceSyncManager.removeDeviceListener(this);
		SyncManager2.watchAll(context, new ArrayList<>());
		SyncManager.updateClients(context, new ArrayList<>());
		DeviceSyncManager2.updateDevices(context, new ArrayList<>());
	}

	/**
	 * The main thread's handler, on which the app posts its last steps before it closes.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Runs the task on the session's handler after the delay; a task posted again before it ran
	 * waits the new delay from now.
	 */
	public void postBackgroundDelayed(Runnable task, int delayMillis) {
		handler.removeCallbacks(task);
		handler.postDelayed(task, delayMillis);
	}

	public void removeBackgroundTask(Runnable task) {
		handler.removeCallbacks(task);
	}

	/**
	 * A device's settings could not be read (DeviceSyncManager2.syncAll): the listeners are told
	 * the sync is down.
	 */
	public void handleSyncFailure() {
		onConnectivityChanged(false);
	}

	/**
	 * Another account (or none) is signed in: the watchers of the last one stop, and start again
	 * for the new one.
	 */
	@Override
	public void onUserChanged(Credentials user) {
		boolean wasStarted = started;
		if (started) {
			stopSync();
		}
		if (user != null) {
			tryStart();
		} else if (wasStarted) {
			for (SyncListener2 listener : new ArrayList<>(listeners)) {
				listener.onSync();
			}
		}
	}

	@Override
	public void onConnectivityChanged(boolean online) {
		for (SyncListener2 listener : new ArrayList<>(listeners)) {
			listener.onStateChanged(online);
		}
	}

	@Override
	public void onLoaded() {
		ArrayList<String> devices = new DeviceRepository(context).getDevices();
		SyncManager2.watchAll(context, devices);
		SyncManager.updateClients(context, devices);
		DeviceSyncManager2.refreshDevices(context);
		loaded = true;
		notifyReset();
	}

	/**
	 * Another device was selected (DeviceRepository.selectDevice): once the device list has been
	 * read, the listeners hear onReset, as after a new read, when the selecting step has ended.
	 */
	void onDeviceSelected() {
		if (loaded) {
			handler.post(this::notifyReset);
		}
	}

	private void notifyReset() {
		for (SyncListener2 listener : new ArrayList<>(listeners)) {
			listener.onReset();
		}
	}

	@Override
	public void onCanceled() {
		onConnectivityChanged(false);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onUpdated() {
	}
}
