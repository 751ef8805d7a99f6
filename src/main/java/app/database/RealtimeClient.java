package app.database;

import android.content.Context;

/**
 * The connection that NetworkMonitor watches; RainbowApp is it.
 */
public interface RealtimeClient {
    Context getContext();
    boolean isReconnectEnabled();
    void reconnectIfNeeded();
    AppLog.LogLevel getLogLevel();
}
