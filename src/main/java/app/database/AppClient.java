package app.database;

import android.content.Context;

import org.json.JSONObject;

/**
 * The connection that RemoteDatabase sends through; RainbowApp is it.
 */
public interface AppClient {
    Context getContext();
    boolean isConnected();
    boolean isPending();
    boolean emit(String event, JSONObject data);
    boolean sendPath(RemoteDatabase repo, boolean keepSynced, JSONObject query);
    void startConnection();
    RainbowConfig getConfig();
}
