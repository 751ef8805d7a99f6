package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.apps.AppAction;

import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.ValueListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Watches the apps that a child device reports under ap/&lt;device&gt; (DatabasePaths.getApRef),
 * one child per app: {"mName": package, "mAction": flags, "title": label in the device's
 * language}. Each listener hears the whole list on every change, and the titles are kept for
 * getLocalizedTitle.
 */
public class FBSyncStp {

    public interface PackageListener {
        void onActionsLoaded(ArrayList<AppAction> actions);

        void onRefresh();

        void onCanceled();
    }

    private static final HashMap<String, String> titles = new HashMap<>();
    private static final HashMap<PackageListener, String> devices = new HashMap<>();
    private static final HashMap<PackageListener, ReferenceWrapper> refs = new HashMap<>();
    private static final HashMap<PackageListener, ValueListener> watchers = new HashMap<>();

    /**
     * The label the device reported for the package, or the package name when none is known.
     */
    public static String getLocalizedTitle(String packageName) {
        synchronized (titles) {
            String title = titles.get(packageName);
            return (title == null || title.isEmpty()) ? packageName : title;
        }
    }

    /**
     * Watches the device's apps for the listener. A listener already watching that device is only
     * told to refresh; one watching another device is moved to this one.
     */
    public static synchronized void subscribe(Context context, String device, final PackageListener listener) {
        if (device.equals(devices.get(listener))) {
            listener.onRefresh();
            return;
        }
        unsubscribe(listener);
        ReferenceWrapper ref = DatabasePaths.getApRef(device);
        ValueListener watcher = new ValueListener() {
            @Override
            public void onValueChanged(SnapshotWrapper snapshot) {
                ArrayList<AppAction> actions = new ArrayList<>();
                try {
                    for (SnapshotWrapper app : snapshot.getChildren()) {
                        String name = SyncHelper.getNestedString(app, "mName", "");
                        if (!name.isEmpty()) {
                            synchronized (titles) {
                                titles.put(name, SyncHelper.getNestedString(app, "title", ""));
                            }
                            actions.add(new AppAction(name, SyncHelper.getInt(app, "mAction", 0)));
                        }
                    }
                } catch (Exception ignored) {
                    // No children: the device reports no apps.
                }
                listener.onActionsLoaded(actions);
            }

            @Override
            public void onError(EventResult error) {
                listener.onCanceled();
            }
        };
        devices.put(listener, device);
        refs.put(listener, ref);
        watchers.put(listener, watcher);
        ref.addValueListenerSynced(watcher);
    }

    public static synchronized void unsubscribe(PackageListener listener) {
        devices.remove(listener);
        ReferenceWrapper ref = refs.remove(listener);
        ValueListener watcher = watchers.remove(listener);
        if (ref != null && watcher != null) {
            ref.removeValueListener(watcher);
        }
    }
}
