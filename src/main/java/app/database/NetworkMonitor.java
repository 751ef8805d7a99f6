/*
 * Watches the device's default network and nudges a RealtimeClient to reconnect. start registers a
 * ConnectivityManager callback whose availability, capability-change and loss events each post
 * checkConnection to the main thread through Scheduler. checkConnection calls reconnectIfNeeded
 * only when the client allows reconnecting and an active network is connected or connecting. stop
 * unregisters the callback and clears it, so a later start can register again. A static instance
 * is created by the first getInstance call and returned to every later caller. Failures are logged
 * through AppLog at the client's log level rather than thrown.
 */
package app.database;

import app.tasks.Scheduler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public class NetworkMonitor {
    public interface ConnectionListener{

    }
    /**
     * Application context taken from the client, used to look up the connectivity service.
     */
    private Context context = null;
    private RealtimeClient client;

    /**
     * Non-null exactly while a callback is registered; start and stop use it as the registration
     * flag.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private ConnectionListener listener;
    /**
     * Set on the first getInstance call and then reused.
     */
    private static NetworkMonitor instance;

    public NetworkMonitor(RealtimeClient parent){
        client = parent;
        context = parent.getContext().getApplicationContext();
    }
    /**
     * Later calls return the first instance even when given a different client.
     */
    public static NetworkMonitor getInstance(RealtimeClient mc){
        if (instance==null) {
            instance = new NetworkMonitor(mc);
        }
        return instance;
    }

    /**
     * Acts only while the client may reconnect (it was not disconnected on purpose), and asks it
     * to reconnect when any network is up.
     */
    private void checkConnection() {
        try {
            if(!client.isReconnectEnabled())
                return;
            boolean connected = false;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which leaves connected
            // false.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
                connected = true;
            if (connected) {
                client.reconnectIfNeeded();
            }
        }catch(Exception e){
            AppLog.error(client.getLogLevel(),"RNetwork", e.toString());
        }
    }

    /**
     * Repeated calls only replace the listener; the null check keeps a second callback from being
     * registered.
     */
    public void start(ConnectionListener connListener) {
        try {
            listener = connListener;
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    private void checkOnAvailable() {
                        checkConnection();
                    }

                    private void checkOnCapabilities() {
                        checkConnection();
                    }

                    private void checkOnLost() {
                        checkConnection();
                    }

                    // Each event only posts the check to the main thread through Scheduler, so
                    // checkConnection and the reconnect call run there.
                    @Override
                    public void onAvailable(Network network) {
                        try {
                            Scheduler.runOnMain(() -> checkOnAvailable());
                        } catch (Exception e) {
                            AppLog.error(client.getLogLevel(),"RNetwork", e.toString());
                        }
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        try {
                            Scheduler.runOnMain(() -> checkOnCapabilities());
                        } catch (Exception e) {
                            AppLog.error(client.getLogLevel(),"RNetwork", e.toString());
                        }
                    }

                    // A lost network still runs the check, because another network may already be
                    // active and allow a reconnect.
                    @Override
                    public void onLost(Network network) {
                        try {
                            Scheduler.runOnMain(() -> checkOnLost());
                        } catch (Exception e) {
                            AppLog.error(client.getLogLevel(),"RNetwork", e.toString());
                        }
                    }
                };
                ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
                cm.registerDefaultNetworkCallback(networkCallback);
            }
        }catch (Exception e){
            AppLog.debug(client.getLogLevel(),"RNetwork", e.toString());
            networkCallback = null;
        }

    }
    /**
     * Setting networkCallback to null after unregistering lets start register a fresh callback.
     */
    public void stop(){
        listener = null;
        if(networkCallback!=null) {
            try {
                ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
                cm.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }catch (Exception e){
                AppLog.error(client.getLogLevel(),"RNetwork", e.toString());
            }
        }
    }
}
