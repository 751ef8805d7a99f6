/*
 * Receives the current online state whenever connectivity is reported.
 */
package app.common;

public interface NetworkListener {
    void onConnectivityChanged(boolean hasInternet);
}
