/*
 * Keeps a static, synchronized list of NetworkListener objects and tells them all the current
 * online state whenever connectivity is reported. register picks the source by platform level. On
 * API 24 and up it uses a default-network callback whose onAvailable and onLost trigger the
 * update. Below that it registers this class as a receiver for the connectivity broadcast.
 * Listeners always get isOnline's answer for the active network, not details of the network in the
 * event.
 */
package app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Enumeration;
import java.util.Vector;

public class NetworkReceiver extends BroadcastReceiver {
	private static final Vector<NetworkListener> listeners = new Vector<NetworkListener>();
	private static ConnectivityManager.NetworkCallback networkCallback = null;
	private static NetworkReceiver receiver = null;
	private static Context appContext = null;

	public static void addListener(NetworkListener listener) {
		try {
			synchronized (listeners) {
				// Adding a listener that is already present re-sends the current state to every
				// listener. A newly added one hears nothing until the next change.
				if (!listeners.contains(listener))
					listeners.addElement(listener);
				else if (appContext != null)
					notifyConnectivity(appContext);
			}
		} catch (Exception ignored) {
		}
	}

	public static void notifyConnectivity(Context context) {
		try {
			// The state is computed once and the same value goes to each listener. Listeners are
			// called while the list lock is held, and one that throws ends delivery to the rest
			// because the catch sits outside the loop.
			boolean state = isOnline(context);

			synchronized (listeners) {
				Enumeration<NetworkListener> liss = listeners.elements();

				while (liss.hasMoreElements()) {
					liss.nextElement().onConnectivityChanged(state);
				}
			}
		} catch (Exception ignored) {
		}
	}

	public static boolean isOnline(Context context) {
		try {
			final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			// Any failure, including a missing service, counts as offline.
			return activeNetwork != null && activeNetwork.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public static void register(Context context) {
		try {
			// Kept as passed so addListener can re-notify later.
			appContext = context;
			IntentFilter filter = new IntentFilter();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Calling register again on API 24+ first drops the old callback, so a fresh one
				// is created and only one stays registered.
				if (networkCallback != null)
					unregister(context);

				if (networkCallback == null) {
					networkCallback =
							new ConnectivityManager.NetworkCallback() {
								@Override
								public void onAvailable(Network network) {
									try {
										Context context1 = context.getApplicationContext();
										notifyConnectivity(context1);
									} catch (Exception ignored) {
									}
								}

								@Override
								public void onLost(Network network) {
									try {
										Context context1 = context.getApplicationContext();
										notifyConnectivity(context1);
									} catch (Exception ignored) {
									}
								}
							};

					ConnectivityManager connectivityManager =
							(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

					connectivityManager.registerDefaultNetworkCallback(networkCallback);
				}
			} else if (receiver == null) {
				receiver = new NetworkReceiver();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				context.getApplicationContext().registerReceiver(receiver, filter);
			}
		} catch (Exception ignored) {
		}
	}

	public static void removeListener(NetworkListener listener) {
		try {
			synchronized (listeners) {
				if (listeners.contains(listener))
					listeners.removeElement(listener);
			}
		} catch (Exception ignored) {
		}
	}

	public static void unregister(Context context) {
		try {
			// Clears whichever source is registered and resets its field, which lets a later
			// register create a new one.
			if (networkCallback != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				connectivityManager.unregisterNetworkCallback(networkCallback);
				networkCallback = null;
			}

			if (receiver != null) {
				context.getApplicationContext().unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			notifyConnectivity(context);
		} catch (Exception ignored) {
		}
	}
}
