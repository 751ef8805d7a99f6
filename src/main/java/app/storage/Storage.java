/*
 * Downloads stored files over one shared socket channel. getInstance keeps one instance per root
 * path in a static map. Each read registers a StorageRequest under its path, creates an Operation
 * in a Logger keyed by operation id, and sends a "get" message from a background thread. Replies
 * enter through the static dispatchResponse, which passes every JSON message to every instance.
 * The instance holding that opid fails or completes the Operation, and this drives
 * StreamReadCallback. If init has not supplied a connected client, reads fail with code -2.
 */
package app.storage;

import android.content.Context;

import app.database.AppLog;
import app.database.AppLog.LogLevel;
import app.database.RsocketClient;
import app.database.WrappedValue;

import app.tasks.Logger;
import app.tasks.Operation;
import app.tasks.Scheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Storage {

    private final String rootPath;
    /**
     * Shared across threads; getInstance and dispatchResponse both lock on this map.
     */
    private static HashMap<String, Storage> instances = new HashMap<>();
    private static Context appContext = null;

    /**
     * Set by init. When it is null or disconnected, sendOperation returns false and the read
     * fails.
     */
    private static RsocketClient channel = null;
    private final HashMap<String, ArrayList<Object>> pendingValues = new HashMap<>();
    /**
     * Active requests grouped by reference path; one path can hold several concurrent requests.
     */
    private final HashMap<String, ArrayList<StorageRequest>> requests = new HashMap<>();
    /**
     * Operations waiting for a reply. take both fetches an operation when its reply arrives and
     * discards one after a failed send.
     */
    private Logger<Object> results = new Logger<>("storage");
    private LogLevel logLevel = LogLevel.ERROR;

    /**
     * Package-level hook that lets StreamReadCallback drop a finished request from this instance's
     * private map.
     */
    static void detachRequest(Storage storage, String reference, StorageRequest request) {
        storage.removeRequest(reference, request);
    }

    /**
     * Every instance sees every reply, and only the one whose results hold the opid acts on it. An
     * exception in one instance is logged and does not stop the rest.
     */
    public static void dispatchResponse(JSONObject object) {
        synchronized (instances) {
            for (Storage storage : instances.values()) {
                try {
                    storage.handleResponse(object);
                } catch (Exception e) {
                    AppLog.error(storage.getLogLevel(), "RStorage", e.toString());
                }
            }
        }
    }

    // Returns false when there is no connected channel to send the operation over.
    private boolean sendOperation(String id, String type, JSONObject rs) throws JSONException {
        // Wraps the payload in an envelope of opid, operation and data, and sends it under the
        // "storage" name.
        if (Storage.channel != null && Storage.channel.isConnected()) {
            JSONObject x = new JSONObject();
            x.put("opid", id);
            x.put("operation", type);
            x.put("data", rs);
            Storage.channel.send("storage", x);
            return true;
        }

        return false;
    }

    private void addRequest(String reference, StorageRequest request) {
        synchronized (this.requests) {
            // Creates the list for a path on its first request.
            if (!this.requests.containsKey(reference)) {
                this.requests.put(reference, new ArrayList<>());
            }

            this.requests.get(reference).add(request);
        }
    }

    private void removeRequest(String reference, StorageRequest request) {
        synchronized (this.requests) {
            // Does nothing when the path or the request is not registered.
            if (this.requests.containsKey(reference) && this.requests.get(reference).contains(request)) {
                this.requests.get(reference).remove(request);
            }
        }
    }

    private void handleResponse(JSONObject object) throws JSONException {
        // A reply without an opid, or with an empty one, is ignored.
        String opid = object.has("opid") ? object.getString("opid") : "";

        if (!opid.equals("")) {
            Operation<Object> op = this.results.take(opid);

            if (op != null) {
                // A reason field marks failure. "not exists" becomes code -13010 with HTTP 404,
                // and any other reason becomes -13000 with 500. Without a reason, the value is
                // wrapped and completes the operation.
                String failReason = object.has("reason") ? object.getString("reason") : null;

                if (failReason != null) {
                    if (failReason.equals("not exists")) {
                        op.fail(new StorageException(-13010, 404, new Exception(failReason)));
                    } else {
                        op.fail(new StorageException(-13000, 500, new Exception(failReason)));
                    }
                } else {
                    op.complete(new WrappedValue(object.get("value")));
                }
            }
        }
    }

    public static Storage getDefault() {
        return Storage.getInstance("default");
    }

    /**
     * Creates the instance for a root path on first use; later calls with the same path return
     * that same object.
     */
    public static Storage getInstance(String rootPath) {
        synchronized (instances) {
            if (!instances.containsKey(rootPath)) {
                instances.put(rootPath, new Storage(rootPath));
            }
        }

        return instances.get(rootPath);
    }

    /**
     * Should run before any read. It stores the context and the channel that every instance uses.
     */
    public static void init(Context context, RsocketClient client) {
        Storage.appContext = context;
        Storage.channel = client;
    }

    public Storage(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Runs on a background thread. A null stream means the target file could not be opened. Each
     * failure path unregisters the request and fails it, and closes the stream where there is one.
     */
    private void runRead(OutputStream stream, StorageReference reference, StorageRequest request) {

        if (stream != null) {
            try {
                // The callback is registered before sending, so the reply can find its operation
                // by id.
                Operation<Object> operation = this.results.create(new StreamReadCallback(this, reference, request, stream), null);

                JSONObject payload = new JSONObject();
                payload.put("base", reference.getBaseUrl());
                payload.put("path", reference.getPath());
                payload.put("b", "default");

                // With no connected channel, the new operation is taken back out so it does not
                // stay pending, and the request fails with code -2 and status 400.
                if (!this.sendOperation(operation.id, "get", payload)) {
                    this.removeRequest(reference.getPath(), request);
                    this.results.take(operation.id);
                    try {
                        stream.close();
                    } catch (Exception ee) {
                    }
                    request.fail(new StorageException(-2, 400));
                }

            } catch (Exception e) {
                try {
                    stream.close();
                } catch (Exception ee) {
                }

                AppLog.error(this.getLogLevel(), "RStorage", e.toString());
                this.removeRequest(reference.getPath(), request);
                request.fail(new StorageException(-13000, 500, e));
            }
        } else {
            this.removeRequest(reference.getPath(), request);
            request.fail(new StorageException(-13000, 0));
        }
    }

    private StorageRequest startRequest(StorageReference reference, OutputStream stream) {

        // Returns immediately. The outcome reaches the caller only through the request's
        // listeners, which run on the main thread.
        StorageRequest request = new StorageRequest(reference);
        request.getStats().setTransferredBytes(0L);
        request.getStats().setTotalBytes(0L);
        Scheduler.runInBackground(() -> runRead(stream, reference, request));
        this.addRequest(reference.getPath(), request);
        return request;
    }

    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public StorageReference createLocation(String path) {
        return new StorageReference(this, path);
    }

    public String getRootPath() {
        // Always ends with a slash: "default" becomes "default/", while "a/" is kept as is.
        return this.rootPath.endsWith("/") ? this.rootPath : this.rootPath + "/";
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * If the file cannot be opened, the request still starts with a null stream, so the error
     * reaches the failure listener and is not thrown to the caller.
     */
    public StorageRequest readToFile(StorageReference reference, File file) {
        try {
            return this.startRequest(reference, new FileOutputStream(file));
        } catch (Exception e) {
            return this.startRequest(reference, null);
        }
    }
}
