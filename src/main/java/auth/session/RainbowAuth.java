/*
 * Manages the signed-in user over an RsocketClient by sending login, logout, refresh and bear
 * requests. Each request carries an opid from the operations logger, and the matching
 * on...Response handler looks up that Operation and completes it, so the callback registered at
 * send time can update state. The singleton holds the current Credentials and the cached bearer
 * id. Static fields set by init hold the client and the SessionManager that persists credentials
 * for the offline fallback. Every result reaches its callback through Scheduler.runOnMain, wrapped
 * so that an exception thrown by a listener is logged and not propagated. init must run before
 * login, logout or refresh, because tokenStore and client are only set there.
 */
package auth.session;

import app.database.AppLog;
import app.database.BridgeException;
import app.database.RainbowApp;
import app.database.RsocketClient;

import android.content.Context;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import java.util.ArrayList;
import java.util.Map;

import app.tasks.Logger;
import app.tasks.Operation;
import app.tasks.Scheduler;

import org.json.JSONArray;
import org.json.JSONObject;

public class RainbowAuth {
    private static final String TAG = "RainbowAuth";

    /**
     * Created on first use by getInstance; the static fields below are shared by it and are set by
     * init.
     */
    private static RainbowAuth instance = null;
    private static Context context;
    private static String clientId;
    private static boolean debugMode;
    private static boolean ready = true;
    private static RsocketClient client;
    /**
     * Persists credentials and claims; it is null until init, and it is reset whenever a login is
     * rejected or fails, and on logout.
     */
    private static SessionManager tokenStore;
    /**
     * Null when no one is signed in; filled from the login response, where scope takes the refresh
     * field and is later sent as the token in refresh requests.
     */
    private Credentials currentUser = null;
    /**
     * Throttle deadline in epoch milliseconds, set by loginThrottled; zero means no deadline, and
     * it is cleared by a successful login and by logout.
     */
    private long lastAttemptTime = 0;
    /**
     * Last id returned by a bear request; fetchUserProfile reuses it until it is empty or expired,
     * and it is cleared when the signed-in uid changes and on logout.
     */
    private String cachedId = null;
    /**
     * Both listener lists are guarded by synchronizing on the list itself while it is iterated or
     * changed.
     */
    private ArrayList<UserListener> userListeners = new ArrayList<>();
    private ArrayList<StateListener> stateListeners = new ArrayList<>();
    private String deviceUuid = "";
    private String deviceDesc = "";
    private String statusLabel = "";
    private String statusDetail = "";
    /**
     * Tracks in-flight requests by opid, so the response handlers can find and complete the
     * Operation created at send time.
     */
    private Logger<Object> operations = new Logger<>("auth");

    /**
     * A login that got a response delivers onSuccess or onFailure first, then onResult; the
     * offline and throttled outcomes deliver only onSuccess or onFailure.
     */
    public interface LoginCallback {
        void onResult(boolean loggedIn);
        void onSuccess(PasswordStore user);
        void onFailure(Exception error);
    }

    /**
     * Most refresh paths end with onDone after onToken, onFailure or onCanceled; the
     * paused-client, no-user and send-failure paths deliver a single call and no onDone.
     */
    public interface TokenCallback {
        void onToken(JwtToken token);
        void onDone();
        void onCanceled();
        void onFailure(Exception error);
    }

    public interface UserListener {
        void onUserChanged(Credentials user);
    }

    public interface StateListener {
        void onStateChanged(boolean connected);
        void onEndpointChanged(String url, String name);
        void onUserUpdated(String uid, String capUid, String uuid, String desc);
        void onLoggedOut();
    }

    /**
     * Reads uid and capUid once so every listener gets the same values, then hands one
     * notification per listener to Scheduler.runOnMain.
     */
    private void notifyUserUpdated(String uuid, String desc) {
        RainbowApp app = RainbowApp.getDefault();
        String uid = app.getUid();
        String capUid = app.getCapUid();
        synchronized (stateListeners) {
            for (final StateListener listener : stateListeners) {
                Scheduler.runOnMain(() -> notifyUserUpdatedAsync(listener, uid, capUid, uuid, desc, app));
            }
        }
    }

    /**
     * Notifies user listeners only when the given user's id token differs from the current one, as
     * judged by Credentials.equalIdTokens. Callers pass the user from before the change, after
     * currentUser has been updated. Listeners read currentUser when their task runs, not the value
     * at the moment of the change. Always returns null.
     */
    private Credentials updateUser(Credentials user) {
        synchronized (userListeners) {
            if (!Credentials.equalIdTokens(user, this.currentUser)) {
                for (final UserListener listener : userListeners) {
                    Scheduler.runOnMain(() -> notifyUserListenerAsync(listener));
                }
            }
        }
        return null;
    }

    /**
     * Returns the exp claim in milliseconds, or 0 when the claim is absent or zero; for example,
     * exp 1000 gives 1000000.
     */
    private long getTokenExpiry(JWT jwt) {
        long expSec = 0;
        Map<String, Claim> claims = jwt.getClaims();
        if (claims.containsKey("exp")) {
            Claim exp = claims.get("exp");
            expSec = exp.asLong();
        }
        if (expSec != 0) {
            expSec *= 1000; // token times are in unix seconds
        }
        return expSec;
    }

    /**
     * Not synchronized; the first caller creates the single instance.
     */
    public static RainbowAuth getInstance() {
        if (instance == null) {
            instance = new RainbowAuth();
        }
        return instance;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Calling this again replaces the session store with a new SessionManager for the given
     * context.
     */
    public static void init(Context context, String clientId, RsocketClient client, boolean debugMode) {
        RainbowAuth.context = context;
        RainbowAuth.clientId = clientId;
        RainbowAuth.debugMode = debugMode;
        RainbowAuth.client = client;
        RainbowAuth.ready = true;
        RainbowAuth.tokenStore = new SessionManager(context);
    }

    public static void disable() {
        ready = false;
    }

    /**
     * Each retry lowers the count by one. A loop started at 5 therefore reaches -1 after six
     * one-second waits, and login then takes its offline path.
     */
    private void retryLogin(final String user, final String passwd, final LoginCallback callback, final int retries) {
        login(user, passwd, callback, retries - 1);
    }

    /**
     * Wraps the current user in a PasswordStore; this is used after the offline fallback has
     * loaded stored credentials.
     */
    private void deliverSuccess(LoginCallback callback) {
        if (callback != null) {
            try {
                callback.onSuccess(new PasswordStore(currentUser));
            } catch (Exception e) {
                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
            }
        }
    }

    /**
     * Used when retries are exhausted and no stored credentials apply.
     */
    private static void deliverNoConnection(LoginCallback callback) {
        if (callback != null) {
            try {
                callback.onFailure(new BridgeException("rainbowdb:no connection:"));
            } catch (Exception e) {
                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
            }
        }
    }

    /**
     * Completes the pending login Operation with the new Credentials, or with null when the
     * response is rejected; login's callback treats null as a failed login.
     */
    public void onLoginResponse(String user, JSONObject res) {
        try {
            // A missing field is read as an empty string, so a response without an opid, or with
            // an unknown one, completes nothing.
            String opid = res.has("opid") ? res.getString("opid") : "";
            if (!opid.equals("")) {
                Operation<Object> op = operations.get(opid);
                if (op != null) {
                    String uid = res.has("uid") ? res.getString("uid") : "";
                    String capuid = res.has("capuid") ? res.getString("capuid") : "";
                    String capd = res.has("capd") ? res.getString("capd") : "";
                    String myUid = RainbowApp.getDefault().getUid();
                    // An empty local uid accepts any account; otherwise capuid must match it, so
                    // local uid a with capuid b is rejected.
                    boolean validOwner = myUid.equals("") || myUid.equals(capuid);
                    // A rejected response clears the stored credentials, so the offline fallback
                    // cannot reuse them.
                    if (uid.equals("") || !validOwner) {
                        tokenStore.reset();
                        currentUser = null;
                    } else {
                        RainbowApp app = RainbowApp.getDefault();
                        app.saveSetting(client.getCurrentUrl(), client.getClientName());
                        app.updateIdentity(user, capuid, capd);
                        if (currentUser == null || !uid.equals(currentUser.idToken)) {
                            cachedId = null; // the bearer token belonged to the previous user
                        }
                        // A fresh Credentials object is built on every accepted response, and the
                        // same object is handed to the Operation below.
                        currentUser = new Credentials();
                        currentUser.idToken = uid;
                        currentUser.refreshToken = res.has("displayName") ? res.getString("displayName") : "";
                        currentUser.accessToken = res.has("mail") ? res.getString("mail") : "";
                        currentUser.scope = res.has("refresh") ? res.getString("refresh") : "";
                    }
                    // In the rejected case this completes with null, because currentUser was just
                    // cleared.
                    op.complete(currentUser);
                }
            }
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * Clears the user, the bearer id and the stored credentials before looking up the Operation,
     * so local state is cleared even when the opid is missing or unknown. The Operation then
     * completes with null.
     */
    public void onLogoutResponse(JSONObject res) {
        try {
            currentUser = null;
            cachedId = null;
            tokenStore.reset();
            String opid = res.has("opid") ? res.getString("opid") : "";
            if (!opid.equals("")) {
                Operation<Object> op = operations.get(opid);
                if (op != null) {
                    op.complete(null);
                }
            }
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * Sends the current user, which may be null, to one listener and logs any exception it throws.
     */
    private void notifyUserListener(UserListener listener) {
        try {
            listener.onUserChanged(currentUser);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * While the client is absent or not connected and retries is 0 or more, the attempt is
     * rescheduled one second later with one fewer retry. Once retries is negative, stored
     * credentials are used only if the client reports disconnected; otherwise the callback gets a
     * no-connection failure. When connected, a login request is sent, and onLoginResponse
     * completes its Operation.
     */
    public void login(final String user, final String passwd, final LoginCallback callback, int retries) {
        try {
            if (client == null || !client.isConnected()) {
                if (retries >= 0) {
                    final String u = user;
                    final String p = passwd;
                    final LoginCallback cb = callback;
                    final int r = retries;
                    Scheduler.runDelayed(() -> retryLogin(u, p, cb, r), 1000);
                } else {
                    // out of retries: fall back to the stored credentials when offline
                    if (client != null && client.isDisconnected() && (currentUser = tokenStore.getCredentials()) != null) {
                        Scheduler.runOnMain(() -> deliverSuccess(callback));
                    } else {
                        Scheduler.runOnMain(() -> deliverNoConnection(callback));
                    }
                }
                return;
            }

            // Captured so that updateUser can compare the id token before and after the response.
            final Credentials prevUser = this.currentUser;
            Operation<Object> op = operations.create(new Operation.OperationCallback<Object>() {
                @Override
                public void onSuccess(Object data, Operation op) {
                    // When onLoginResponse completed the Operation, currentUser already equals
                    // data here, so the store receives the new user. Null data means the response
                    // was rejected, so the store and the app caches are flushed.
                    if (data != null) {
                        tokenStore.setCredentials(currentUser, passwd);
                        currentUser = (Credentials) data;
                    } else {
                        tokenStore.reset();
                        RainbowApp.flushAll();
                        currentUser = null;
                    }
                    if (currentUser != null) {
                        // A successful login clears the throttle, so the next loginThrottled call
                        // is not rejected.
                        lastAttemptTime = 0;
                        Scheduler.runOnMain(() -> deliverLoginSuccess(callback));
                    } else {
                        Scheduler.runOnMain(() -> reportLoginErrorAgain(callback, data));
                    }
                    // Queued after onSuccess or onFailure; it reports whether a user is signed in
                    // when the task runs.
                    Scheduler.runOnMain(() -> deliverLoginResult(callback));
                    updateUser(prevUser);
                }

                @Override
                public void onError(Object error, Operation op) {
                    Credentials prevCurr = currentUser;
                    currentUser = null;
                    tokenStore.reset();
                    RainbowApp.flushAll();
                    if (callback != null) {
                        Scheduler.runOnMain(() -> reportLoginError(callback, error));
                        Scheduler.runOnMain(() -> reportNotLoggedIn(callback));
                    }
                    updateUser(prevCurr);
                }

                // Uses the error's text when there is one, else a fixed invalid-credentials
                // message.
                private static void reportLoginError(LoginCallback callback, Object error) {
                    if (callback != null) {
                        try {
                            String msg = error != null ? error.toString() : "rainbowdb:invalid user/pass:";
                            callback.onFailure(new BridgeException(msg));
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }
                }

                private static void reportNotLoggedIn(LoginCallback callback) {
                    if (callback != null) {
                        try {
                            callback.onResult(false);
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }
                }

                private void deliverLoginResult(LoginCallback callback) {
                    if (callback != null) {
                        try {
                            callback.onResult(currentUser != null);
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }
                }

                // Only reached when data was null, so the fixed invalid-credentials message is
                // always the one sent.
                private static void reportLoginErrorAgain(LoginCallback callback, Object data) {
                    if (callback != null) {
                        try {
                            String msg = data != null ? data.toString() : "rainbowdb:invalid user/pass:";
                            callback.onFailure(new BridgeException(msg));
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }
                }

                // Reads currentUser when the task runs, not when it was queued.
                private void deliverLoginSuccess(LoginCallback callback) {
                    if (callback != null) {
                        try {
                            callback.onSuccess(new PasswordStore(currentUser));
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }
                }
            }, null);

            // The opid ties the server's response back to this Operation through onLoginResponse.
            JSONObject req = new JSONObject();
            req.put("opid", op.id);
            req.put("user", user);
            req.put("passwd", passwd);
            client.send("login", req);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * Duplicates are ignored; a newly added listener is sent the current user right away, even
     * when that user is null.
     */
    public void addUserListener(UserListener listener) {
        synchronized (userListeners) {
            if (!userListeners.contains(listener)) {
                userListeners.add(listener);
                Scheduler.runOnMain(() -> notifyUserListener(listener));
            }
        }
    }

    public void clearDevice() {
        deviceUuid = "";
        deviceDesc = "";
    }

    /**
     * Passes empty values for user, capuid and capd, the same three fields onLoginResponse sets.
     */
    public void clearSession() {
        RainbowApp.getDefault().updateIdentity("", "", "");
    }

    /**
     * The try covers only handing the task to the scheduler; an exception from onStateChanged is
     * not caught in notifyStateListener.
     */
    public void notifyAllStates(boolean loggedIn) {
        synchronized (stateListeners) {
            for (final StateListener listener : stateListeners) {
                try {
                    Scheduler.runOnMain(() -> notifyStateListener(listener, loggedIn));
                } catch (Exception e) {
                    AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                }
            }
        }
    }

    private static void notifyStateListener(StateListener listener, boolean loggedIn) {
        listener.onStateChanged(loggedIn);
    }

    /**
     * Stores the url and name, then tells every state listener.
     */
    public void setEndpoint(String url, String name) {
        statusLabel = url;
        statusDetail = name;
        synchronized (stateListeners) {
            for (final StateListener listener : stateListeners) {
                Scheduler.runOnMain(() -> notifyEndpointListener(listener, url, name));
            }
        }
    }

    private static void notifyEndpointListener(StateListener listener, String url, String name) {
        try {
            listener.onEndpointChanged(url, name);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    public void notifyLoggedOutListeners() {
        synchronized (stateListeners) {
            for (final StateListener listener : stateListeners) {
                Scheduler.runOnMain(() -> notifyLoggedOut(listener));
            }
        }
    }

    private static void notifyLoggedOut(StateListener listener) {
        try {
            listener.onLoggedOut();
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * Takes the app instance so that the log level comes from the same instance the uid values
     * came from.
     */
    private static void notifyUserUpdatedAsync(StateListener listener, String uid, String capUid,
            String uuid, String desc, RainbowApp app) {
        try {
            listener.onUserUpdated(uid, capUid, uuid, desc);
        } catch (Exception e) {
            AppLog.error(app.getLogLevel(), TAG, e.toString());
        }
    }

    private void notifyUserListenerAsync(UserListener listener) {
        try {
            listener.onUserChanged(currentUser);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * With a paused client, the token built from currentUser.scope is returned as it is, with no
     * expiry check and no request. Otherwise an expired or forced token triggers a refresh
     * request, and an unexpired one is delivered directly, followed by onDone. With no signed-in
     * user, the callback gets a no-connection failure.
     */
    public void refreshToken(boolean force, TokenCallback callback) {
        if (currentUser != null) {
            if (client != null && client.isPaused()) {
                JwtToken token = new JwtToken(currentUser.scope);
                Scheduler.runOnMain(() -> deliverDataResult(callback, token));
                return;
            }
            JwtToken scopeToken = new JwtToken(currentUser.scope);
            if (scopeToken.isExpired() || force) {
                try {
                    // Captured before sending, so the request carries the scope that was current
                    // when the refresh began.
                    final String refreshToken = currentUser.scope;
                    Operation<Object> op = operations.create(new Operation.OperationCallback<Object>() {
                        @Override
                        public void onSuccess(Object data, Operation op) {
                            // The Operation's data is ignored: the token is built from currentUser
                            // at completion, and a null user at that point is reported as an
                            // invalid refresh.
                            if (currentUser != null) {
                                final JwtToken token = new JwtToken(currentUser.scope);
                                Scheduler.runOnMain(() -> deliverToken(callback, token));
                            } else {
                                Scheduler.runOnMain(() -> reportInvalidRefresh(callback));
                            }
                            Scheduler.runOnMain(() -> reportDoneAgain(callback));
                        }

                        @Override
                        public void onError(Object error, Operation op) {
                            // A failed refresh is reported as canceled, not as a failure, and
                            // currentUser is left unchanged.
                            Scheduler.runOnMain(() -> reportCanceled(callback));
                            Scheduler.runOnMain(() -> reportDone(callback));
                        }

                        private static void deliverToken(TokenCallback callback, JwtToken token) {
                            try {
                                callback.onToken(token);
                            } catch (Exception e) {
                                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                            }
                        }

                        private static void reportInvalidRefresh(TokenCallback callback) {
                            try {
                                callback.onFailure(new BridgeException("rainbowdb:invalid refresh:"));
                            } catch (Exception e) {
                                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                            }
                        }

                        private static void reportDoneAgain(TokenCallback callback) {
                            try {
                                callback.onDone();
                            } catch (Exception e) {
                                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                            }
                        }

                        private static void reportCanceled(TokenCallback callback) {
                            try {
                                callback.onCanceled();
                            } catch (Exception e) {
                                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                            }
                        }

                        private static void reportDone(TokenCallback callback) {
                            try {
                                callback.onDone();
                            } catch (Exception e) {
                                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                            }
                        }
                    }, null);

                    JSONObject req = new JSONObject();
                    req.put("opid", op.id);
                    req.put("token", refreshToken);
                    client.send("refresh", req);
                } catch (Exception e) {
                    Scheduler.runOnMain(() -> deliverFailure(callback, e));
                }
                return;
            }

            Scheduler.runOnMain(() -> deliverTokenResult(callback, scopeToken));
            Scheduler.runOnMain(() -> deliverComplete(callback));
            return;
        } else {
            Scheduler.runOnMain(() -> deliverNoConnectionFailure(callback));
        }
    }

    private static void deliverFailure(TokenCallback callback, Exception error) {
        try {
            callback.onFailure(error);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    private static void deliverNoConnectionFailure(TokenCallback callback) {
        try {
            callback.onFailure(new BridgeException("rainbowdb:no connection:"));
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    private static void deliverDataResult(TokenCallback callback, JwtToken token) {
        try {
            callback.onToken(token);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    private static void deliverTokenResult(TokenCallback callback, JwtToken token) {
        try {
            callback.onToken(token);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    private static void deliverComplete(TokenCallback callback) {
        try {
            callback.onDone();
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    public Credentials getCurrentUser() {
        return currentUser;
    }

    /**
     * Serves the cached bearer id while it is non-empty and unexpired, unless force is set.
     * Otherwise it sends a bear request, which onUserIdResponse completes with the new id. A
     * disconnected or absent client gets a no-connection failure instead.
     */
    public void fetchUserProfile(boolean force, Credentials.Callback callback) {
        JwtToken idToken = new JwtToken(cachedId);
        // For example, force false with an unexpired cached id skips the request, while an empty
        // cachedId always sends one.
        boolean refresh = force || cachedId == null || cachedId.equals("") || idToken.isExpired();
        if (!refresh) {
            Scheduler.runOnMain(() -> deliverUserResult(callback, idToken));
            return;
        }
        // This checks isDisconnected, whereas login requires isConnected before sending.
        if (client != null && !client.isDisconnected()) {
            try {
                Operation<Object> op = operations.create(new Operation.OperationCallback<Object>() {
                    @Override
                    public void onSuccess(Object data, Operation op) {
                        // Non-null data is the id string from onUserIdResponse; its claims are
                        // saved to the store before the token is delivered.
                        if (data != null) {
                            final JwtToken token = new JwtToken((String) data);
                            tokenStore.saveClaims(token);
                            Scheduler.runOnMain(() -> deliverUserToken(callback, token));
                        } else {
                            Scheduler.runOnMain(() -> reportMissingToken(callback));
                        }
                    }

                    @Override
                    public void onError(Object error, Operation op) {
                        // Any error is reported with the same invalid-token message as a missing
                        // token.
                        Scheduler.runOnMain(() -> reportInvalidToken(callback));
                    }

                    private static void reportInvalidToken(Credentials.Callback callback) {
                        try {
                            callback.onFailure(new BridgeException("rainbowdb:invalid token:"));
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }

                    private static void deliverUserToken(Credentials.Callback callback, JwtToken token) {
                        try {
                            callback.onSuccess(token);
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }

                    private static void reportMissingToken(Credentials.Callback callback) {
                        try {
                            callback.onFailure(new BridgeException("rainbowdb:invalid token:"));
                        } catch (Exception e) {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                        }
                    }
                }, null);

                JSONObject req = new JSONObject();
                req.put("opid", op.id);
                client.send("bear", req);
            } catch (Exception e) {
                Scheduler.runOnMain(() -> deliverUserError(callback, e));
            }
            return;
        }

        Scheduler.runOnMain(() -> deliverUserNoConnection(callback));
    }

    /**
     * Wraps the caught exception in a BridgeException, unlike refreshToken's send failure, which
     * passes the exception through unchanged.
     */
    private static void deliverUserError(Credentials.Callback callback, Exception error) {
        try {
            callback.onFailure(new BridgeException(error));
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    private static void deliverUserNoConnection(Credentials.Callback callback) {
        try {
            callback.onFailure(new BridgeException("rainbowdb:no connection:"));
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    private static void deliverUserResult(Credentials.Callback callback, JwtToken token) {
        try {
            callback.onSuccess(token);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * Returns an empty string, not null, when no user is signed in.
     */
    public String getUserId() {
        return currentUser != null ? currentUser.idToken : "";
    }

    /**
     * A token with no exp claim is invalid, as is one that cannot be parsed; with exp 1000, the
     * token is valid only while the clock reads below 1000000 ms.
     */
    public boolean isTokenValid(String jwt) {
        try {
            JWT scopeJwt = new JWT(jwt);
            long expiry = getTokenExpiry(scopeJwt);
            long now = System.currentTimeMillis();
            return (expiry != 0 && now < expiry);
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
            return false;
        }
    }

    public void removeUserListener(UserListener listener) {
        synchronized (userListeners) {
            if (userListeners.contains(listener)) {
                userListeners.remove(listener);
            }
        }
    }

    private static SessionManager getTokenStore() {
        return tokenStore;
    }

    /**
     * Does nothing before init, when there is no store; otherwise it passes the user id to
     * setStorageType.
     */
    public void storeToken(String userId) {
        SessionManager tokenStore = getTokenStore();
        if (tokenStore != null) {
            tokenStore.setStorageType(userId);
        }
    }

    /**
     * Drops all listeners and clears the app identity; currentUser, cachedId and the store are
     * left as they are.
     */
    public void reset() {
        userListeners.clear();
        stateListeners.clear();
        clearSession();
    }

    /**
     * Allows one attempt per 500 ms: a call at time t sets the deadline to t+500, and any call
     * before then fails with a quota error and sends no request. For example, with calls at 1000
     * and 1300 ms, the second is rejected; a call at 1500 or 1600 ms is accepted. Rejected calls
     * do not move the deadline. A paused client gets retries of -1, so login goes straight to its
     * offline fallback.
     */
    public void loginThrottled(String user, String passwd, LoginCallback callback) {
        int retries = 5;
        if (client != null && client.isPaused()) {
            retries = -1;
        }
        long now = System.currentTimeMillis();
        if (lastAttemptTime != 0 && lastAttemptTime > now) {
            Scheduler.runOnMain(() -> deliverQuotaError(callback));
        } else {
            lastAttemptTime = now + 500;
            login(user, passwd, callback, retries);
        }
    }

    private static void deliverQuotaError(LoginCallback callback) {
        if (callback != null) {
            try {
                callback.onFailure(new BridgeException("rainbowdb:quota request:"));
            } catch (Exception e) {
                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
            }
        }
    }

    /**
     * Stored credentials are cleared at once when a user was signed in. currentUser is cleared
     * when the logout Operation completes or fails, or immediately when the client is not
     * connected. In every case user listeners hear of it through updateUser.
     */
    public void logout() {
        Credentials prevUser = currentUser;
        if (prevUser != null) {
            getTokenStore().reset();
        }
        // Clearing the throttle lets a login right after logout go through.
        lastAttemptTime = 0;
        try {
            if (client != null && client.isConnected()) {
                try {
                    Operation<Object> op = operations.create(new Operation.OperationCallback<Object>() {
                        @Override
                        public void onSuccess(Object data, Operation oper) {
                            currentUser = null;
                            updateUser(prevUser);
                        }

                        @Override
                        public void onError(Object error, Operation oper) {
                            currentUser = null;
                            updateUser(prevUser);
                        }
                    }, null);

                    JSONObject req = new JSONObject();
                    req.put("opid", op.id);
                    client.send("logout", req);
                } catch (Exception e) {
                    AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
                }
            } else {
                currentUser = null;
                updateUser(prevUser);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the returned id as the cached bearer id before completing the Operation, so
     * fetchUserProfile can reuse it. A missing id field is cached and delivered as a non-null
     * empty string.
     */
    public void onUserIdResponse(JSONObject res) {
        try {
            String opid = res.has("opid") ? res.getString("opid") : "";
            if (!opid.equals("")) {
                Operation<Object> op = operations.get(opid);
                if (op != null) {
                    String id = res.has("id") ? res.getString("id") : "";
                    cachedId = id;
                    op.complete(id);
                }
            }
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
        }
    }

    /**
     * Always stores the device uuid and desc. The result is true when the local uid is empty or
     * equals the uuid, and state listeners are told only on a mismatch; local uid x with uuid y
     * returns false and notifies. A parse error returns false without notifying.
     */
    public boolean updateDevice(JSONObject msg) {
        try {
            deviceUuid = msg.has("uuid") ? msg.getString("uuid") : "";
            deviceDesc = msg.has("desc") ? msg.getString("desc") : "";
            String uid = RainbowApp.getDefault().getUid();
            boolean valid = uid.equals("") || uid.equals(deviceUuid);
            if (!valid) {
                notifyUserUpdated(deviceUuid, deviceDesc);
            }
            return valid;
        } catch (Exception e) {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
            return false;
        }
    }

    /**
     * With a signed-in user whose scope token is non-empty and unexpired, sends a refresh request
     * carrying the observers and od arrays as state. Otherwise it logs in again from the persisted
     * state, if that state is valid, through the throttle and with no callback. The outcome of a
     * sent request is applied through its Operation callback, not through this return value.
     */
    public Credentials refreshSession(JSONArray observers, JSONArray od) {
        if (currentUser != null && !currentUser.scope.equals("") && isTokenValid(currentUser.scope)) {
            try {
                final Credentials prevUser = currentUser;
                final String currentRefresh = currentUser.scope;
                Operation<Object> op = operations.create(new Operation.OperationCallback<Object>() {
                    @Override
                    public void onSuccess(Object data, Operation op) {
                        // Null data keeps the old currentUser but still flushes the app caches.
                        if (data != null) {
                            currentUser = (Credentials) data;
                        } else {
                            RainbowApp.flushAll();
                        }
                        updateUser(prevUser);
                    }

                    @Override
                    public void onError(Object error, Operation op) {
                        currentUser = null;
                        RainbowApp.flushAll();
                        updateUser(prevUser);
                    }
                }, null);

                JSONObject req = new JSONObject();
                req.put("opid", op.id);
                req.put("token", currentRefresh);
                JSONObject state = new JSONObject();
                state.put("observers", observers);
                state.put("od", od);
                req.put("state", state);
                client.send("refresh", req);
            } catch (Exception e) {
                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
            }
        } else {
            try {
                SessionManager.PersistedState persisted = getTokenStore().getState();
                if (persisted.isValid()) {
                    loginThrottled(persisted.accessToken, persisted.userId, null);
                }
            } catch (Exception e) {
                AppLog.error(RainbowApp.getDefault().getLogLevel(), TAG, e.toString());
            }
        }
        return currentUser;
    }
}
