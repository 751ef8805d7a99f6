package com.pelrelio.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.attrs.InterfacePrefs;
import app.database.BridgeException;

import auth.session.Credentials;
import auth.session.JwtToken;
import auth.session.PasswordStore;
import auth.session.RainbowAuth;

import database.wrapper.DatabaseManager;

import java.util.Vector;

/**
 * Sign-in and session of the parent account over the data layer's RainbowAuth. The account is
 * the e-mail and the password md5(lower(email) + PIN) (Md5Hasher.md5KeyedHash), which the callers
 * pass in. startSession is what the app runs at start.
 */
public class AuthSyncManager {

	/**
	 * How a request ended: onSignedIn when it went on (the session started, or the sign-in was
	 * accepted), onSuccess when it ended without a session (the sign-in was refused, or the data
	 * layer could not start).
	 */
	public interface AuthCallback {
		void onSuccess();

		void onSignedIn();
	}

	private static final Vector<SyncObserver> observers = new Vector<>();

	/**
	 * Starts the data layer (DatabaseManager, which connects to the server) and the background job
	 * (JobService, which starts LocalSyncService).
	 */
	public static void startSession(Activity activity, AuthCallback callback) {
		try {
			Context context = activity.getApplicationContext();
			SyncHelper.rememberContext(context);
			DatabaseManager.initWithContext(context);
			JobService.enqueueWork(context, new Intent(context, JobService.class));
		} catch (Exception e) {
			callback.onSuccess();
			return;
		}
		callback.onSignedIn();
	}

	public static void addListener(Context context, SyncObserver observer) {
		SyncHelper.rememberContext(context);
		if (!observers.contains(observer)) {
			observers.addElement(observer);
		}
	}

	public static void removeListener(SyncObserver observer) {
		observers.remove(observer);
	}

	public static void signIn(Context context, String email, String password) {
		signInWithCallback(context, email, password, null);
	}

	/**
	 * The outcome reaches the callback, when there is one, and then every SyncObserver:
	 * onSyncStart once the sync session has read the account's device list, onSyncEnd when the
	 * sign-in was refused. RainbowAuth ends an open session when a sign-in is refused, and the
	 * errors of its watchers would empty the stored device list: the session's watchers stop
	 * before the sign-in and start again once it is accepted.
	 */
	public static void signInWithCallback(Context context, String email, String password, AuthCallback callback) {
		SyncHelper.rememberContext(context);
		final LocalSyncService session = LocalSyncService.getInstance(context);
		if (session != null && hasSession()) {
			session.stopSync();
		}
		RainbowAuth.getInstance().loginThrottled(email, password, new RainbowAuth.LoginCallback() {
			@Override
			public void onResult(boolean loggedIn) {
			}

			@Override
			public void onSuccess(PasswordStore user) {
				if (callback != null) {
					callback.onSignedIn();
				}
				if (session == null) {
					notifySyncStart();
					return;
				}
				session.addListener(new SyncListener2() {
					@Override
					public void onStateChanged(boolean connected) {
					}

					@Override
					public void onSync() {
					}

					@Override
					public void onReset() {
						session.removeListener(this);
						notifySyncStart();
					}
				});
				session.tryStart();
			}

			@Override
			public void onFailure(Exception error) {
				if (session != null && hasSession()) {
					// A refusal that never reached the server (too soon after the last sign-in,
					// or no connection) leaves the session open: its watchers start again.
					session.tryStart();
				}
				if (callback != null) {
					callback.onSuccess();
				}
				for (SyncObserver observer : new Vector<>(observers)) {
					observer.onSyncEnd();
				}
			}
		});
	}

	private static void notifySyncStart() {
		for (SyncObserver observer : new Vector<>(observers)) {
			observer.onSyncStart();
		}
	}

	public static boolean hasSession() {
		return !RainbowAuth.getInstance().getUserId().isEmpty();
	}

	/**
	 * The signed-in account's e-mail, the key of its devices under dp/, or "" without a session.
	 */
	public static String getUserEmail() {
		Credentials user = RainbowAuth.getInstance().getCurrentUser();
		return user == null ? "" : user.accessToken;
	}

	public static String getCurrentUserId() {
		return RainbowAuth.getInstance().getUserId();
	}

	/**
	 * Asks the server for the signed-in account's token again (a listen of the sign-in screen was
	 * refused).
	 */
	public static void refreshFromServer() {
		RainbowAuth.getInstance().fetchUserProfile(true, new Credentials.Callback() {
			@Override
			public void onSuccess(JwtToken idTokenClaims) {
			}

			@Override
			public void onFailure(BridgeException error) {
			}
		});
	}

	/**
	 * Ends the session, so that the next sign-in opens a new one (the sign-in screen does this
	 * before it closes, DeviceSyncManager when the devices' database moves).
	 */
	public static void refreshClient() {
		RainbowAuth.getInstance().logout();
	}

	/**
	 * The index of the regional database that holds the devices' data, as settings/<section>/rdb
	 * last gave it (DeviceSyncManager2): 0, the default database, until then.
	 */
	public static int getSyncInterval() {
		Context context = SyncHelper.appContextRef.get();
		return context == null ? 0 : Math.max(InterfacePrefs.getInstance(context).getRdb(), 0);
	}

	/**
	 * settings/<section> tells that the devices' data is moving to another database (rdb differs
	 * from trdb): the background job is started again, and its alarm keeps the sync running until
	 * the move ends.
	 */
	public static void startPeriodicSync(Context context, int rdb) {
		JobService.enqueueWork(context, new Intent(context, JobService.class));
	}

	/**
	 * No move is pending: the running sync goes on as it is.
	 */
	public static void resumeSync() {
	}
}
