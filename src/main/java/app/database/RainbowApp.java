package app.database;

import android.content.Context;

import app.storage.Storage;

import auth.session.RainbowAuth;

import com.pelrelio.parent.R;

import io.socket.client.Socket;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Builds the RainbowDB client from a RainbowConfig: the socket (RsocketClient), the database
 * (RemoteDatabase), sign-in (RainbowAuth), files (Storage) and HTTP functions (RequestBridge), and
 * hands each server event to its handler.
 */
public class RainbowApp implements AppClient, RealtimeClient {
    private static final HashMap<String, RainbowApp> instances = new HashMap<>();

    private final Context context;
    private final RainbowConfig config;
    private final RsocketClient client = new RsocketClient();
    private final RemoteDatabase database;
    private AppLog.LogLevel logLevel = AppLog.LogLevel.ERROR;
    private String user = "";
    private String uid = "";
    private String capUid = "";
    private String serverUrl = "";
    private String serverName = "";

    private RainbowApp(Context context, RainbowConfig config) {
        this.context = context;
        this.config = config;
        this.database = new RemoteDatabase(this);
    }

    /**
     * The settings come from the app's resources; the server address saved in Prefs, when there
     * is one, comes first.
     */
    public static RainbowConfig loadConfig(Context context) {
        RainbowConfig config = new RainbowConfig();
        config.enabled = context.getResources().getBoolean(R.bool.rainbowdb_enabled);
        config.appId = context.getString(R.string.rainbowdb_app_id);
        config.host = Prefs.getServerPath(context);
        if (config.host.equals("")) {
            config.host = context.getString(R.string.rainbowdb_url);
        }
        if (!config.host.endsWith("/")) {
            config.host += "/";
        }
        return config;
    }

    /**
     * True when Firebase is forced over RainbowDB.
     */
    public static boolean isAvailable(Context context) {
        return Prefs.isDiscoverForceFirebase(context);
    }

    public static RainbowApp create(Context context, RainbowConfig config, String name) {
        RainbowApp app = new RainbowApp(context.getApplicationContext(), config);
        synchronized (instances) {
            instances.put(name, app);
        }
        app.start();
        return app;
    }

    /**
     * Every database url is served by the one server, so an unknown url gets the default app.
     */
    public static RainbowApp getInstance(String url) {
        synchronized (instances) {
            return instances.containsKey(url) ? instances.get(url) : getDefault();
        }
    }

    public static RainbowApp getDefault() {
        synchronized (instances) {
            return instances.get("default");
        }
    }

    /**
     * After the signed-in user is lost, every open listener is told that its data is gone.
     */
    public static void flushAll() {
        synchronized (instances) {
            for (RainbowApp app : instances.values()) {
                app.database.failAllPending();
            }
        }
    }

    private void start() {
        RainbowAuth.init(context, config.appId, client, config.debugMode);
        Storage.init(context, client);
        RequestBridge.init(context, config.host, config.appId);
        NetworkMonitor.getInstance(this).start(null);
        HashMap<String, String> auth = new HashMap<>();
        auth.put("app", config.appId);
        auth.put("session", Prefs.getSessionUid(context));
        client.init(context, "", false, config.host, config.appId, null, auth, new HashMap<>(), url -> listen(), error -> AppLog.error(logLevel, "RApp", error.toString()));
    }

    private interface Handler {
        void handle(JSONObject message) throws Exception;
    }

    private void on(String event, Handler handler) {
        client.subscribe(event, args -> {
            try {
                handler.handle(args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject());
            } catch (Exception e) {
                AppLog.error(logLevel, "RApp", e.toString());
            }
        });
    }

    /**
     * Called once the socket exists: the server's events go to their handlers, then it connects.
     */
    private void listen() {
        RainbowAuth auth = RainbowAuth.getInstance();
        on(Socket.EVENT_CONNECT, message -> {
            database.goOnline();
            auth.refreshSession(database.getOnlineEntries(), database.getCacheEntries());
        });
        on(Socket.EVENT_DISCONNECT, message -> database.goOffline());
        on("write", reply -> {
            if (reply.isNull("value")) {
                database.clearEntryAsync(reply.getString("id"));
            } else {
                database.setEntryAsync(reply.getString("id"), reply.get("value"));
            }
        });
        on("path", reply -> database.dispatchValue(Query.encodeKey(database, reply.getJSONObject("query")),
                new WrappedValue(reply.isNull("value") ? null : reply.get("value"))));
        on("login", reply -> auth.onLoginResponse(reply.optString("user"), reply));
        on("refresh", reply -> auth.onLoginResponse(reply.optString("user"), reply));
        on("logout", auth::onLogoutResponse);
        on("bear", auth::onUserIdResponse);
        on("device", auth::updateDevice);
        on("storage", Storage::dispatchResponse);
        client.connect();
    }

    public RemoteDatabase getSessionManager() {
        return database;
    }

    public void disconnect() {
        client.disconnect();
    }

    public String getUid() {
        return uid;
    }

    public String getCapUid() {
        return capUid;
    }

    public void saveSetting(String url, String name) {
        serverUrl = url;
        serverName = name;
    }

    /**
     * The signed-in user and the server identity they belong to; empty strings clear them.
     */
    public void updateIdentity(String user, String uid, String capUid) {
        this.user = user;
        this.uid = uid;
        this.capUid = capUid;
    }

    @Override
    public AppLog.LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Waiting for the connection: writes made now may be queued offline.
     */
    @Override
    public boolean isPending() {
        return !client.isConnected();
    }

    @Override
    public boolean emit(String event, JSONObject data) {
        if (!client.isConnected()) {
            return false;
        }
        client.send(event, data);
        return true;
    }

    @Override
    public boolean sendPath(RemoteDatabase repo, boolean keepSynced, JSONObject query) {
        return emit("path", query);
    }

    @Override
    public void startConnection() {
        client.connect();
    }

    @Override
    public RainbowConfig getConfig() {
        return config;
    }

    @Override
    public boolean isReconnectEnabled() {
        return client.isReconnectEnabled();
    }

    @Override
    public void reconnectIfNeeded() {
        if (!client.isConnected()) {
            client.connect();
        }
    }
}
