/*
 * Client-side database layer that turns reads and writes into socket messages on the host
 * AppClient and routes results back to listeners. A write either goes out at once as a "write"
 * message tracked by an Operation in store, which setEntry or clearEntry later settle by id, or,
 * when the host is pending and sync is set, is queued in the syncer. Listeners live in two maps
 * keyed by query key: info-path queries receive only connectivity booleans, the others receive
 * server values and cached snapshots. Every onData delivery is posted to the main thread, and each
 * map is locked on itself whenever it is read or changed.
 */
package app.database;

import app.tasks.Logger;
import app.tasks.Operation;
import app.tasks.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDatabase {
    private final AppClient host;
    /**
     * Registry of in-flight write Operations keyed by their id; the three write methods create
     * entries, and setEntry and clearEntry settle them.
     */
    private Logger<Object> store;
    /**
     * Listeners for queries that are not info paths, keyed by query key; removeListener drops a
     * key, and sends "offpath", once its last listener is gone.
     */
    private final HashMap<String, Vector<Query.QueryListener>> onlineListeners;
    /**
     * Re-entry guard for failAllPending, checked and set while its lock is held.
     */
    private boolean flushing;
    private AppLog.LogLevel logLevel;
    private final RainbowCache syncer;
    /**
     * Listeners for info-path queries; they receive only Boolean connectivity snapshots.
     */
    private final HashMap<String, Vector<Query.QueryListener>> offlineListeners;
    /**
     * Pending writes by key, listed by getCacheEntries and emptied by clearAll(true).
     */
    private final HashMap<String, PendingWrite> cache;

    /**
     * The syncer is handed this instance, so it is created after every other field is set.
     */
    public RemoteDatabase(AppClient app) {
        this.store = new Logger<>("database");
        this.onlineListeners = new HashMap<>();
        this.flushing = false;
        this.offlineListeners = new HashMap<>();
        this.cache = new HashMap<>();
        this.logLevel = AppLog.LogLevel.ERROR;
        this.host = app;
        this.syncer = new RainbowCache(app.getContext(), this);
    }

    /**
     * Sends each info-path listener a snapshot, built from a reference for its key, whose value is
     * the given connectivity flag. Deliveries are posted to the main thread, so the lock is held
     * only while they are queued. An exception stops the rest of the walk and is logged.
     */
    private void notifyConnectivity(boolean connected) {
        synchronized (this.offlineListeners) {
            try {
                Iterator entryIterator = this.offlineListeners.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Entry<String, Vector<Query.QueryListener>> objSet = (Entry)entryIterator.next();
                    String sKey = (String)objSet.getKey();
                    Vector<Query.QueryListener> arrListeners = this.offlineListeners.get(sKey);
                    Iterator listenerIterator = arrListeners.iterator();

                    while(listenerIterator.hasNext()) {
                        final Query.QueryListener objListener = (Query.QueryListener)listenerIterator.next();
                        DatabaseReference databaseReference = DatabaseReference.fromKey(this, sKey);
                        final DataSnapshot objSnapshot = new DataSnapshot(databaseReference, new WrappedValue(connected));
                        Scheduler.runOnMain(() -> {
                            this.invokeListener(objListener, objSnapshot);
                        });
                    }
                }
            } catch (Exception e) {
                AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
            }

        }
    }

    /**
     * Moves the walk to a background thread so goOnline and goOffline do not wait for the
     * offlineListeners lock.
     */
    private void notifyConnectivityAsync(boolean connected) {
        Scheduler.runInBackground(() -> {
            this.notifyConnectivity(connected);
        });
    }

    /**
     * Gives a newly added info-path listener the current connection state at once instead of
     * making it wait for the next change.
     */
    private void notifyCurrent(Query.QueryListener listener, Query query) {
        if (listener != null) {
            listener.onData(new DataSnapshot(query, new WrappedValue(this.host.isConnected())));
        }
    }

    /**
     * Listener exceptions are logged here rather than thrown into the main-thread task.
     */
    private void invokeListener(Query.QueryListener listener, DataSnapshot snapshot) {
        try {
            if (listener != null) {
                listener.onData(snapshot);
            }
        } catch (Exception e) {
            AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
        }

    }

    /**
     * The syncer is told onReady first; the false notification then runs on a background thread.
     */
    public void goOffline() {
        this.syncer.onReady();
        this.notifyConnectivityAsync(false);
    }

    /**
     * Settles the Operation registered under id: a non-null value completes it, null cancels it
     * with no error data. An id with no Operation is ignored.
     */
    private void setEntry(String id, Object value) {
        Operation<Object> operation = this.store.get(id);
        if (operation != null) {
            if (value != null) {
                operation.complete(value);
            } else {
                operation.cancel(null);
            }
        }

    }

    /**
     * Given to the syncer as the callback for a queued set; it calls onSuccess on the listener
     * when one is present.
     */
    private static void failSet(final DatabaseReference.CompletionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Cancels a set whose emit failed with code -4, the same code used when a path request cannot
     * be sent.
     */
    private static void rejectSet(final Operation operation) {
        operation.cancel(new NodeError(-4));
    }

    /**
     * Given to the syncer as the callback for a queued update; it calls onSuccess on the listener
     * when one is present.
     */
    private static void failUpdate(final DatabaseReference.CompletionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private static void rejectUpdate(final Operation operation) {
        operation.cancel(new NodeError(-4));
    }

    /**
     * Takes the Operation registered under id and cancels it with null data; an unknown id is
     * ignored.
     */
    private void clearEntry(String id) {
        Operation<Object> operation = this.store.take(id);
        if (operation != null) {
            operation.cancel((Object)null);
        }

    }

    /**
     * Sends NodeError -4 to every online listener, on the calling thread and while holding the
     * onlineListeners lock; the listeners stay registered.
     */
    public void failAllPending() {
        synchronized(this.onlineListeners) {
            // Java monitors are reentrant, so an onError callback that calls back in on the same
            // thread would pass the lock; this flag makes such a nested call return instead of
            // walking the map again.
            if (this.flushing) {
                return;
            }

            this.flushing = true;

            try {
                Iterator entryIterator = this.onlineListeners.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Entry<String, Vector<Query.QueryListener>> objSet = (Entry)entryIterator.next();
                    String sKey = (String)objSet.getKey();
                    Vector<Query.QueryListener> arrListener = this.onlineListeners.get(sKey);
                    Iterator listenerIterator = arrListener.iterator();

                    while(listenerIterator.hasNext()) {
                        Query.QueryListener queryListener = (Query.QueryListener)listenerIterator.next();
                        queryListener.onError(new NodeError(-4));
                    }
                }
            } finally {
                // Resetting in finally means a listener that throws cannot leave the flag set and
                // block later calls; the exception itself still reaches the caller.
                this.flushing = false;
            }

        }
    }

    /**
     * Drops every listener of both kinds without sending "offpath" for any of them; pending writes
     * are kept unless includePersisted is true. Each map is cleared under its own lock in turn, so
     * the three clears are not one atomic step.
     */
    public void clearAll(boolean includePersisted) {
        synchronized(this.offlineListeners) {
            this.offlineListeners.clear();
        }

        synchronized(this.onlineListeners) {
            this.onlineListeners.clear();
        }

        if (includePersisted) {
            synchronized(this.cache) {
                this.cache.clear();
            }
        }
    }

    /**
     * Settles a write from a background thread, as clearEntry does.
     */
    public void clearEntryAsync(String id) {
        Scheduler.runInBackground(() -> {
            this.clearEntry(id);
        });
    }

    /**
     * Has no try block, so unlike deliverSafely an exception from onData escapes into the
     * main-thread task.
     */
    private static void deliver(Query.QueryListener listener, DataSnapshot snapshot) {
        listener.onData(snapshot);
    }

    public void setLogLevel(AppLog.LogLevel level) {
        this.logLevel = level;
    }

    private void deliverSafely(Query.QueryListener listener, DataSnapshot snapshot) {
        try {
            listener.onData(snapshot);
        } catch (Exception e) {
            AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
        }

    }

    /**
     * Given to the syncer as the callback for a queued remove; it calls onSuccess on the listener
     * when one is present.
     */
    private static void failRemove(DatabaseReference.CompletionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Settles a write from a background thread; a null value cancels it, as in setEntry.
     */
    public void setEntryAsync(String id, Object value) {
        Scheduler.runInBackground(() -> {
            this.setEntry(id, value);
        });
    }

    /**
     * Re-delivers cached data to online listeners whose query path lies under any of the given
     * prefixes. The first pass collects each matching key once; the second looks up the snapshot
     * for each key's path in the syncer and posts it to every listener of that key on the main
     * thread. A key that fails to parse is logged and skipped.
     */
    public void refreshPaths(ArrayList<String> arrActives) {
        synchronized(this.onlineListeners) {
            try {
                ArrayList<String> arrKeys = new ArrayList<>(this.onlineListeners.size());
                Iterator entryIterator = this.onlineListeners.entrySet().iterator();

                // The outer loop runs only once; the break after the delivery pass ends it.
                while(true) {
                    while(entryIterator.hasNext()) {
                        Entry<String, Vector<Query.QueryListener>> objSet = (Entry)entryIterator.next();
                        String sKey = (String)objSet.getKey();

                        try {
                            JSONObject oJson = Query.parseKey(sKey);
                            if (oJson != null) {
                                String qPath = oJson.getString("path");
                                // The trailing slash lets a prefix ending in a slash match the
                                // query's own path: "/users/42" becomes "/users/42/", which starts
                                // with "/users/42/" as well as "/users/". The test is a plain
                                // string prefix, so "/users/4" matches it too.
                                if (!qPath.endsWith("/")) {
                                    qPath = qPath + "/";
                                }

                                for(int i = 0; i < arrActives.size(); ++i) {
                                    String valid = arrActives.get(i);
                                    // indexOf keeps a key from being added twice when several
                                    // prefixes match it.
                                    if (qPath.startsWith(valid) && arrKeys.indexOf(sKey) < 0) {
                                        arrKeys.add(sKey);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
                        }
                    }

                    Iterator keyIterator = arrKeys.iterator();

                    while(keyIterator.hasNext()) {
                        final String key = (String)keyIterator.next();
                        Vector<Query.QueryListener> arrListeners = this.onlineListeners.get(key);
                        if (arrListeners.size() > 0) {
                            try {
                                String path = Query.getPathFromKey(key);
                                if (path != null) {
                                    // One snapshot per key is shared by all of that key's
                                    // listeners.
                                    final DataSnapshot obSnapshot = this.syncer.lookup(path);
                                    Iterator listenerIterator = arrListeners.iterator();

                                    while(listenerIterator.hasNext()) {
                                        final Query.QueryListener listener = (Query.QueryListener)listenerIterator.next();
                                        Scheduler.runOnMain(() -> {
                                            this.deliverSafely(listener, obSnapshot);
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
                            }
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
            }

        }
    }

    /**
     * Writes value at path. When the host is pending and sync is true the write and its completion
     * are queued in the syncer; otherwise an Operation is registered and a "write" message
     * carrying its id, the path, "set" and the value's JSON form is emitted. priority reaches only
     * the queued path and is not put into the emitted message.
     */
    public void setValue(String path, Object value, String priority, boolean sync, final DatabaseReference.CompletionListener listener) {
        try {
            if (this.host.isPending() && sync) {
                WrappedValue returnValue = new WrappedValue(value);
                this.syncer.scheduleEnqueue(WriteOperation.Set, path, priority, returnValue, () -> {
                    failSet(listener);
                });
            } else {
                Operation<Object> objOperation = this.store.create(new Operation.OperationCallback<Object>() {
                    @Override
                    public void onFailure(Object data, Operation op) {
                        Scheduler.runOnMain(() -> {
                            if (listener != null) {
                                // A NodeError is passed on as it is; any other failure data, null
                                // included, becomes code -2.
                                if (data instanceof NodeError) {
                                    listener.onError((NodeError)data);
                                } else {
                                    listener.onError(new NodeError(-2));
                                }
                            }

                        });
                    }

                    @Override
                    public void onSuccess(Object data, Operation op) {
                        Scheduler.runOnMain(() -> {
                            if (listener != null) {
                                listener.onSuccess();
                            }

                        });
                    }
                }, null);
                JSONObject oRequest = new JSONObject();
                oRequest.put("id", objOperation.id);
                oRequest.put("path", path);
                oRequest.put("operation", "set");
                oRequest.put("values", (new WrappedValue(value)).toJsonValue());
                boolean success = this.host.emit("write", oRequest);
                // A false emit means the message was not sent: the Operation is taken back out of
                // the registry, then cancelled with -4 on the main thread.
                if (!success) {
                    this.store.take(objOperation.id);
                    Scheduler.runOnMain(() -> {
                        rejectSet(objOperation);
                    });
                }
            }
        } catch (JSONException e) {
            AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
        }

    }

    /**
     * Converts the map with Prefs.toJson and hands it to updateValue. A failed conversion, or any
     * exception other than JSONException escaping updateValue, reaches the listener as code -999.
     */
    public void updateWithMap(String path, Map<String, Object> data, String priority, boolean sync, DatabaseReference.CompletionListener listener) {
        try {
            JSONObject oData = Prefs.toJson(data);
            this.updateValue(path, oData, priority, sync, listener);
        } catch (Exception e) {
            listener.onError(new NodeError(-999));
        }

    }

    /**
     * Same flow as setValue, with WriteOperation.Update for the queued case and "update" as the
     * operation in the emitted message.
     */
    public void updateValue(String path, JSONObject obj, String priority, boolean sync, final DatabaseReference.CompletionListener listener) {
        try {
            if (this.host.isPending() && sync) {
                WrappedValue returnValue = new WrappedValue(obj);
                this.syncer.scheduleEnqueue(WriteOperation.Update, path, priority, returnValue, () -> {
                    failUpdate(listener);
                });
            } else {
                Operation<Object> operation = this.store.create(new Operation.OperationCallback<Object>() {
                    @Override
                    public void onFailure(Object data, Operation op) {
                        Scheduler.runOnMain(() -> {
                            if (listener != null) {
                                if (data instanceof NodeError) {
                                    listener.onError((NodeError)data);
                                } else {
                                    listener.onError(new NodeError(-2));
                                }
                            }

                        });
                    }

                    @Override
                    public void onSuccess(Object data, Operation op) {
                        Scheduler.runOnMain(() -> {
                            if (listener != null) {
                                listener.onSuccess();
                            }

                        });
                    }
                }, null);
                JSONObject oRequest = new JSONObject();
                oRequest.put("id", operation.id);
                oRequest.put("path", path);
                oRequest.put("operation", "update");
                oRequest.put("values", (new WrappedValue(obj)).toJsonValue());
                boolean success = this.host.emit("write", oRequest);
                if (!success) {
                    this.store.take(operation.id);
                    Scheduler.runOnMain(() -> {
                        rejectUpdate(operation);
                    });
                }
            }
        } catch (JSONException e) {
            AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
        }

    }

    /**
     * Same flow as setValue, but it sends no values field and queues a null value with
     * WriteOperation.Remove.
     */
    public void removeValue(String path, String priority, boolean sync, final DatabaseReference.CompletionListener listener) {
        try {
            if (this.host.isPending() && sync) {
                this.syncer.scheduleEnqueue(WriteOperation.Remove, path, priority, (WrappedValue)null, () -> {
                    failRemove(listener);
                });
            } else {
                Operation<Object> objOperation = this.store.create(new Operation.OperationCallback<Object>() {
                    @Override
                    public void onFailure(Object data, Operation op) {
                        Scheduler.runOnMain(() -> {
                            if (listener != null) {
                                if (data instanceof NodeError) {
                                    listener.onError((NodeError)data);
                                } else {
                                    listener.onError(new NodeError(-2));
                                }
                            }

                        });
                    }

                    @Override
                    public void onSuccess(Object data, Operation op) {
                        Scheduler.runOnMain(() -> {
                            if (listener != null) {
                                listener.onSuccess();
                            }

                        });
                    }
                }, null);
                JSONObject oResponse = new JSONObject();
                oResponse.put("id", objOperation.id);
                oResponse.put("path", path);
                oResponse.put("operation", "remove");
                boolean success = this.host.emit("write", oResponse);
                if (!success) {
                    this.store.take(objOperation.id);
                    Scheduler.runOnMain(() -> {
                        rejectRemove(objOperation);
                    });
                }
            }
        } catch (JSONException e) {
            AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
        }

    }

    private static void rejectRemove(Operation operation) {
        operation.cancel(new NodeError(-4));
    }

    /**
     * The true notification is posted to a background thread, so the syncer flush on the calling
     * thread starts without waiting for it.
     */
    public void goOnline() {
        this.notifyConnectivityAsync(true);
        this.syncer.flush();
    }

    /**
     * Unregisters listener from the map that matches its query's kind. Only when the last listener
     * for a key leaves is the key dropped and an "offpath" message with the query JSON and a fresh
     * 12-character id emitted; if that emit fails, the removed listener gets -4. An unknown key or
     * listener changes nothing.
     */
    public void removeListener(Query query, Query.QueryListener listener) {
        String pathKey;
        if (query.isInfoPath()) {
            synchronized(this.offlineListeners) {
                pathKey = query.getKey();
                if (this.offlineListeners.containsKey(pathKey)) {
                    Vector<Query.QueryListener> arrListeners = this.offlineListeners.get(pathKey);
                    if (arrListeners.contains(listener)) {
                        arrListeners.remove(listener);
                        if (arrListeners.size() == 0) {
                            try {
                                this.offlineListeners.remove(pathKey);
                                JSONObject obj = query.toJson();
                                obj.put("id", Prefs.randomAlphanumeric(12));
                                if (!this.host.emit("offpath", obj)) {
                                    listener.onError(new NodeError(-4));
                                }
                            } catch (JSONException e) {
                                AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
                            }
                        }
                    }
                }
            }
        } else {
            synchronized(this.onlineListeners) {
                pathKey = query.getKey();
                if (this.onlineListeners.containsKey(pathKey)) {
                    Vector<Query.QueryListener> arrListeners = this.onlineListeners.get(pathKey);
                    if (arrListeners.contains(listener)) {
                        arrListeners.remove(listener);
                        if (arrListeners.size() == 0) {
                            try {
                                this.onlineListeners.remove(pathKey);
                                JSONObject obj = query.toJson();
                                obj.put("id", Prefs.randomAlphanumeric(12));
                                if (!this.host.emit("offpath", obj)) {
                                    listener.onError(new NodeError(-4));
                                }
                            } catch (JSONException e) {
                                AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers listener under its query key and returns the same listener; a listener already
     * registered for that key changes nothing. A new info-path listener is given the current
     * connection state on the main thread. A new listener for any other query sends the query JSON
     * with a fresh 12-character id through host.sendPath, once per new listener rather than once
     * per key, and gets -4 if the send fails.
     */
    public Query.QueryListener addListener(final Query query, final Query.QueryListener listener) {
        boolean requestNeeded;
        String pathKey;
        if (query.isInfoPath()) {
            synchronized(this.offlineListeners) {
                requestNeeded = false;
                pathKey = query.getKey();
                if (!this.offlineListeners.containsKey(pathKey)) {
                    this.offlineListeners.put(pathKey, new Vector<>());
                    requestNeeded = true;
                }

                Vector<Query.QueryListener> arrListeners = this.offlineListeners.get(pathKey);
                if (!arrListeners.contains(listener)) {
                    arrListeners.add(listener);
                    requestNeeded = true;
                } else {
                    // This overrides the true set when the vector was created, so only whether the
                    // listener itself is new decides.
                    requestNeeded = false;
                }

                if (requestNeeded) {
                    Scheduler.runOnMain(() -> {
                        this.notifyCurrent(listener, query);
                    });
                }

                return listener;
            }
        } else {
            synchronized(this.onlineListeners) {
                requestNeeded = false;
                pathKey = query.getKey();
                if (!this.onlineListeners.containsKey(pathKey)) {
                    this.onlineListeners.put(pathKey, new Vector<>());
                    requestNeeded = true;
                }

                Vector<Query.QueryListener> arrListeners = this.onlineListeners.get(pathKey);
                if (!arrListeners.contains(listener)) {
                    arrListeners.add(listener);
                    requestNeeded = true;
                } else {
                    requestNeeded = false;
                }

                if (requestNeeded) {
                    try {
                        JSONObject obj = query.toJson();
                        obj.put("id", Prefs.randomAlphanumeric(12));
                        boolean success = this.host.sendPath(this, query.isKeepSynced(), obj);
                        if (!success) {
                            listener.onError(new NodeError(-4));
                        }
                    } catch (JSONException e) {
                        AppLog.error(this.getLogLevel(), "RDatabase", e.toString());
                    }
                }

                return listener;
            }
        }
    }

    /**
     * Delivers a server value to the online listeners registered under exactly the key path; a
     * path with no listeners is dropped. One snapshot is built before the lock is taken and
     * shared, and each listener receives it on the main thread through deliver.
     */
    public void dispatchValue(String path, WrappedValue returnValue) {
        DatabaseReference databaseReference = DatabaseReference.fromKey(this, path);
        final DataSnapshot snapshot = new DataSnapshot(databaseReference, returnValue);
        synchronized(this.onlineListeners) {
            if (this.onlineListeners.containsKey(path)) {
                Iterator listenerIterator = this.onlineListeners.get(path).iterator();

                while(listenerIterator.hasNext()) {
                    final Query.QueryListener queryListener = (Query.QueryListener)listenerIterator.next();
                    Scheduler.runOnMain(() -> {
                        deliver(queryListener, snapshot);
                    });
                }
            }

        }
    }

    public AppLog.LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void reconnect() {
        this.host.startConnection();
    }

    /**
     * Lists each online listener key parsed back into its query JSON; keys that parseKey cannot
     * read are left out. The nested loops form a single walk that ends at the return.
     */
    public JSONArray getOnlineEntries() {
        JSONArray obEntries = new JSONArray();
        synchronized(this.onlineListeners) {
            Iterator entryIterator = this.onlineListeners.entrySet().iterator();

            while(true) {
                while(true) {
                    if (!entryIterator.hasNext()) {
                        return obEntries;
                    }

                    Entry<String, Vector<Query.QueryListener>> objSet = (Entry)entryIterator.next();
                    String sKey = (String)objSet.getKey();
                    JSONObject oJson = Query.parseKey(sKey);
                    if (oJson != null) {
                        obEntries.put(oJson);
                    }
                }
            }
        }
    }

    /**
     * Lists the JSON form of each pending write; writes whose toJson gives null are left out.
     */
    public JSONArray getCacheEntries() {
        JSONArray obEntries = new JSONArray();
        synchronized(this.cache) {
            Iterator entryIterator = this.cache.entrySet().iterator();

            while(true) {
                while(true) {
                    if (!entryIterator.hasNext()) {
                        return obEntries;
                    }

                    Entry<String, PendingWrite> objSet = (Entry)entryIterator.next();
                    String sKey = (String)objSet.getKey();
                    JSONObject oJson = ((PendingWrite)objSet.getValue()).toJson();
                    if (oJson != null) {
                        obEntries.put(oJson);
                    }
                }
            }
        }
    }

    public boolean isConnected() {
        return this.host.isConnected();
    }

    public DatabaseReference createQuery() {
        return new DatabaseReference(this);
    }

    /**
     * Adds a leading slash when it is missing: "users/1" becomes "/users/1", while "/users/1" is
     * kept as it is.
     */
    public DatabaseReference createQueryAt(String _path) {
        String path = _path;
        if (!_path.startsWith("/")) {
            path = "/" + _path;
        }

        return new DatabaseReference(this, path);
    }

    public String getVersion() {
        return this.host.getConfig().appId;
    }
}
