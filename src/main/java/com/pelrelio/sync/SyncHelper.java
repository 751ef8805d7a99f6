/*
 * Static helpers shared by the sync classes: typed reads of child values from a database snapshot,
 * a connectivity check with an offline toast, and a process-wide weak hold on the application
 * context. Every snapshot reader swallows exceptions, so a missing node, a null value, a wrong
 * type or an unparsable string all give the caller's default.
 */
package com.pelrelio.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.pelrelio.parent.R;

import database.wrapper.SnapshotWrapper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Vector;

/**
 * Helpers de red y lectura de valores de snapshots.
 */
public class SyncHelper {

    protected static final Vector<Object> pendingItems = new Vector<>();
    /**
     * Starts empty, and rememberContext fills it only while it holds nothing, so the first stored
     * context stays until it is collected.
     */
    protected static WeakReference<Context> appContextRef = new WeakReference<>(null);

    /**
     * Always returns true, and stores the application context of the given context rather than the
     * context itself.
     */
    public static boolean rememberContext(Context context) {
        if (((Context) appContextRef.get()) == null) {
            appContextRef = new WeakReference<>(context.getApplicationContext());
        }
        return true;
    }

    /**
     * When online, the source is restarted through reset. When offline, the toast shows only if
     * isReady returns false. Any exception, such as one from a null context, is swallowed.
     */
    public static void runWhenOnline(Context context, NotificationSource source) {
        try {
            if (isOnline(context)) {
                source.reset();
            } else if (!source.isReady()) {
                showOfflineToast(context);
            }
        } catch (Exception ignored) {
        }
    }

    // ── Snapshot read helpers ─────────────────────────────────────────

    public static boolean getBoolean(SnapshotWrapper snapshot, String key, boolean defaultValue) {
        try {
            if (snapshot.exists()) {
                SnapshotWrapper child = snapshot.child(key);
                if (child.exists()) {
                    // A value that is present but not a Boolean throws ClassCastException here, so
                    // the default is returned.
                    return (Boolean) child.getValue();
                }
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static double getDouble(SnapshotWrapper snapshot, String key, double defaultValue) {
        try {
            if (snapshot.exists()) {
                SnapshotWrapper child = snapshot.child(key);
                if (child.exists()) {
                    // Parses the value's string form, so a stored number 3 and a stored string
                    // "3.5" both parse, while "abc" gives the default.
                    return Double.parseDouble(child.getValue().toString());
                }
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static int getInt(SnapshotWrapper snapshot, String key, int defaultValue) {
        try {
            if (snapshot.exists()) {
                SnapshotWrapper child = snapshot.child(key);
                if (child.exists()) {
                    // A stored double such as 2.0 prints as "2.0", which parseInt rejects, so the
                    // default is returned.
                    return Integer.parseInt(child.getValue().toString());
                }
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static long getLong(SnapshotWrapper snapshot, String key, long defaultValue) {
        try {
            if (snapshot.exists()) {
                SnapshotWrapper child = snapshot.child(key);
                if (child.exists()) {
                    return Long.parseLong(child.getValue().toString());
                }
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Unlike the other readers, this takes no key and reads the snapshot's own value.
     */
    public static String getString(SnapshotWrapper snapshot, String defaultValue) {
        try {
            if (snapshot.exists()) {
                return snapshot.getValue().toString();
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static String getNestedString(SnapshotWrapper snapshot, String key, String defaultValue) {
        try {
            if (snapshot.exists()) {
                SnapshotWrapper child = snapshot.child(key);
                if (child.exists()) {
                    return child.getValue().toString();
                }
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    // ── Network helpers ───────────────────────────────────────────────

    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as offline. A failure to
            // get the service also returns false.
            return net != null && net.isConnected();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void showOfflineToast(Context context) {
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, context.getString(R.string.no_internet_connection), 0).show();
    }
}
