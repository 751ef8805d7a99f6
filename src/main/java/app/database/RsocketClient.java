/*
 * Opens a Socket.IO connection to a database server, either straight to a configured host and path
 * or, for an account that prefers a local server, after finding one through mDNS discovery. init
 * stores the settings and picks the route, and connectTo then splits on the "rdp:" prefix.
 * Discovered addresses go through a chain of HTTP probes of each candidate's "_alive" endpoint,
 * and every other URL goes to connectWebSocket. A probe is accepted when the server's uuid matches
 * the stored one, or when none is stored, and the accepted base URL plus serverPath comes back
 * through connectTo to build the socket. Building the socket doesn't open it; connect() does that,
 * and results arrive through the URL and error callbacks rather than return values.
 */
package app.database;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import net.veltavo.DiscoveryHolder;
import net.veltavo.MdnsDiscoverer;

import auth.session.RainbowAuth;

import app.tasks.Scheduler;

import javax.jmdns.ServiceInfo;

import android.content.Context;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class RsocketClient
{
    /**
     * Receives events from the discoverer set up in startRdp. accept claims a service only when
     * its alt text contains "rainbowdb" and starts a connection to it on a background task;
     * onChanged retries with the bare "rdp:" address.
     */
    private MdnsDiscoverer.DiscoveryListener eventListener = new MdnsDiscoverer.DiscoveryListener() {
        @Override
        public boolean accept(ServiceInfo event) {
            String remoteUrl = parseAltUrl(event);
            if(remoteUrl.indexOf("rainbowdb") >= 0)
            {
                Scheduler.runInBackground(() -> dispatchFound(event, remoteUrl));
                return true;
            }

            return false;
        }
        @Override public void onFound(ServiceInfo event) { }
        @Override public void onLost(ServiceInfo event) { }
        @Override public void onChanged() { Scheduler.runInBackground(this::dispatchRdp); }

        private void dispatchRdp()
        {
            try
            {
                // "rdp:" split on ":" gives a single segment, so buildFallbackUrls adds no
                // discovered addresses and only the configured http(s) fallbacks are probed; any
                // failure here is dropped.
                connectTo("rdp:", "rdp:");
            }
            catch(Exception e1)
            {
                return;
            }
        }

        private void dispatchFound(ServiceInfo e, String url)
        {
            try
            {
                String devId = e.getHostAddresses()[0];
                String serverNum = e.getPort() + "";
                // Builds "rdp:<first host address>:<port>:<alt text>", which buildFallbackUrls
                // splits on ":" and reads segments 1 to 4; an alt text without a ':' leaves fewer
                // than five segments, which throws there and is reported by connectTo's catch.
                // Passing the endpoint as the alt URL makes it the socket's client name later.
                String endpoint = "rdp:"+devId+":"+serverNum+":"+url;
                connectTo(endpoint, endpoint);
            }
            catch(Exception e1)
            {
                return;
            }
        }
    };

    /**
     * Sent as the Socket.IO handshake auth data; putHeader writes into this map, so it needs init
     * to have supplied one.
     */
    private HashMap<String, String> headers;

    /**
     * Sent as extra HTTP headers on the WebSocket handshake.
     */
    private Map<String, List<String>> multiValueHeaders;

    private Context context;

    private DiscoveryHolder nullListener;

    private DiscoveryHolder.Marker noopCallback = new DiscoveryHolder.Marker() {};

    private String accountId;

    private String serverHost;

    private String serverPath;

    private boolean preferLocal;

    /**
     * Configured base URLs probed after the discovered ones; init replaces null with an empty
     * list.
     */
    private ArrayList<String> fallbackUrls;

    private ErrorCallback errorCallback = null;

    private UrlCallback urlCallback = null;

    public interface ErrorCallback
    {
        void onError(Exception c);
    }

    public interface UrlCallback
    {
        void onUrl(String url);
    }

    /**
     * Created lazily by getSharedClient and used for every probe and socket in the process.
     */
    private static OkHttpClient sharedClient = null;

    /**
     * Result of the probe chain: onConnected gets the accepted base URL, the address to carry on
     * as alt URL, and the server's uuid and description; onFailed gets the alt URL once every
     * candidate has failed.
     */
    private interface ConnectCallback
    {
        void onConnected(String url, String alt_url, String serverUid, String serverDesc);
        void onFailed(String url);
    }

    /**
     * Replaced by each connectWebSocket and cleared by disconnect; subscribe and send act only on
     * the socket held at that moment.
     */
    private Socket socket = null;
    private boolean ready = true;
    private boolean reconnect = true;

    private String connectUrl = "";
    private String clientName = "";
    private boolean running = false;
    /**
     * Set by init to host plus path in every branch, including the discovery one, so it doesn't
     * follow a URL that a probe later accepts.
     */
    private String currentUrl = "";

    private MdnsDiscoverer rdpClient = null;

     private void startRdp()
    {
        try
        {
            // The listener is added only when the discoverer is first obtained, so later starts
            // just resume it without registering it twice.
            if(rdpClient == null)
            {
                rdpClient = MdnsDiscoverer.getInstance(context);
                rdpClient.addListener(eventListener);
            }
            rdpClient.resume();
        }
        catch(Exception c)
        {
            if(errorCallback != null)
                errorCallback.onError(c);
        }
    }

    private void tryNextUrl(String altUrl, ArrayList<String> urls, ConnectCallback ccb)
    {
        if(urls.size() > 0)
        {
            String url = urls.get(0);
            urls.remove(0);

            OkHttpClient client = getSharedClient();
            String urlpath = joinUrl(url, "_alive");

            Request r = new Request.Builder()
                    .url(urlpath)
                    .get()
                    .build();

            Scheduler.runInBackground(() -> probeUrl(client, r, url, altUrl, ccb, urls));
        }
        else ccb.onFailed(altUrl);
    }

    // Shared client for the probe and the socket, with OkHttp's own certificate and host name checks
    public static OkHttpClient getSharedClient()
    {
        if(sharedClient != null)
            return sharedClient;

        sharedClient = new OkHttpClient.Builder().build();
        return sharedClient;
    }

    /**
     * Runs the blocking request on a background thread. A 2xx reply must be a JSON object, and a
     * missing "uuid" or "description" counts as "". A non-2xx status, an unreadable body or any
     * exception moves on to the next candidate.
     */
    private void probeUrl(OkHttpClient client, Request r, String url, String altUrl, ConnectCallback ccb, ArrayList urls)
    {
        try
        {
            Response response = client.newCall(r).execute();
            if(response.isSuccessful())
            {
                ResponseBody body = response.body();
                String content = body.string();
                JSONObject obj = new JSONObject(content);

                String serverUid = obj.has("uuid") ? obj.getString("uuid") : "";
                String serverDesc = obj.has("description") ? obj.getString("description") : "";
                String storedUid = Prefs.getServerUid(context);
                // A stored uid pins the server: a different uuid is rejected and the next
                // candidate tried, while an empty stored uid accepts any server.
                if(!storedUid.equals("") && !storedUid.equals(serverUid))
                {
                    tryNextUrl(altUrl, urls, ccb);
                }
                else
                {
                    String storedDesc = Prefs.getServerDesc(context);
                    // Prefs are rewritten only when the description differs from the stored one,
                    // and then url, uid and description are saved together.
                    if(!storedDesc.equals(serverDesc))
                        Prefs.setServer(context, url, serverUid, serverDesc);

                    // The bare "rdp:" address has no discovered endpoint to carry on, so the
                    // accepted URL itself becomes the alt URL.
                    if(altUrl.equals("rdp:"))
                        ccb.onConnected(url, url, serverUid, serverDesc);
                    else ccb.onConnected(url, altUrl, serverUid, serverDesc);
                }
            }
            else
            {
                tryNextUrl(altUrl, urls, ccb);
            }
        }
        catch(Exception e)
        {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), "RSocket", e.toString());
            tryNextUrl(altUrl, urls, ccb);
            return;
        }

    }

    // Text after "alt=", or the whole trimmed text when there is none
    private String parseAltUrl(ServiceInfo e)
    {
        String data = e.getNiceTextString().trim();
        int index = data.indexOf("alt=");
        if(index >= 0)
        {
            data = data.substring(index+4);
        }

        return data;
    }

    /**
     * Replaces any current socket with a new one for url and stores clientName and connectUrl; the
     * socket isn't opened here, connect() does that.
     */
    private void connectWebSocket(String clientName, String url)
    {
        IO.Options opts = null;
        try
        {
            // The old socket is closed only if connected, and the reference is dropped either way,
            // so listeners added through subscribe don't carry over.
            if (socket != null)
            {
                try
                {
                    if(socket.connected())
                        socket.close();
                    socket = null;
                }
                catch(Exception e) { }
            }

            // Reuses a cached manager for the same URL, retries after 5 s backing off to at most
            // 30 s, and uses only the WebSocket transport, never polling.
            opts = IO.Options.builder()
                    .setForceNew(false)
                    .setReconnectionDelay(5000L)
                    .setReconnectionDelayMax(30000L)
                    .setExtraHeaders(multiValueHeaders)
                    .setAuth(headers)
                    .setTransports(new String[]{"websocket"})
                    .build();

            OkHttpClient client = getSharedClient();
            // The shared client is set both as the IO-wide default and on these options.
            IO.setDefaultOkHttpWebSocketFactory(client);
            IO.setDefaultOkHttpCallFactory(client);

            opts.callFactory = client;
            opts.webSocketFactory = client;

            this.clientName = clientName;
            connectUrl = url;
            socket = IO.socket(url, opts);
            urlCallback.onUrl(url);
        }
        catch (URISyntaxException uex)
        {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), "RSocket", uex.toString());
            if (errorCallback != null)
                errorCallback.onError(uex);
            return;
        }
    }

    private String joinUrl(String url, String urlpath)
    {
        if(!url.endsWith("/"))
            url = url + "/";

        String suffix = urlpath.startsWith("/") ? urlpath.substring(1) : urlpath;
        return url + suffix;
    }

    /**
     * Discovered "rdp:" addresses go through probes whose accepted URL comes back into this
     * method; any other URL gets a socket on a background task, with altUrl used as the client
     * name.
     */
    private void connectTo(String url, String altUrl)
    {
        try
        {
            if(url.startsWith("rdp:"))
            {
                ConnectCallback ccb = new ConnectCallback()
                {
                    @Override
                    public void onConnected(String url, String alt_url, String serverUid, String serverDesc)
                    {
                        // Kept in its own try so a failure while cancelling discovery or setting
                        // the auth endpoint is only logged and the connection below still goes
                        // ahead.
                        try
                        {
                            nullListener = null;

                            if(rdpClient != null)
                                rdpClient.cancelResolve();
                            RainbowAuth.getInstance().setEndpoint(serverUid, serverDesc);
                        }
                        catch (Exception cr)
                        {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), "RSocket", cr.toString());
                        }

                        try
                        {
                            // Every candidate starts with "http", so this recursive call always
                            // takes the WebSocket branch; serverPath is the one stored by init.
                            connectTo(joinUrl(url, serverPath), alt_url);
                        }
                        catch (Exception cr)
                        {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), "RSocket", cr.toString());
                            if (errorCallback != null)
                                errorCallback.onError(cr);
                        }
                    }
                    @Override
                    public void onFailed(String primaryUrl)
                    {
                        try
                        {
                            nullListener = null;
                            // Tells RainbowAuth whether a server uid is stored once every
                            // candidate has failed.
                            RainbowAuth.getInstance().notifyAllStates(!Prefs.getServerUid(context).equals(""));
                        }
                        catch (Exception cr)
                        {
                            AppLog.error(RainbowApp.getDefault().getLogLevel(), "RSocket", cr.toString());
                            if (errorCallback != null)
                                errorCallback.onError(cr);
                        }
                    }
                };

                ArrayList<String> urls = buildFallbackUrls(url, fallbackUrls);
                tryNextUrl(url, urls, ccb);
            }
            else
            {
                Scheduler.runInBackground(() -> {
                    connectWebSocket(altUrl, url);
                });
            }
        }
        catch(Exception e2)
        {
            AppLog.error(RainbowApp.getDefault().getLogLevel(), "RSocket", e2.toString());
            if(errorCallback != null)
                errorCallback.onError(e2);
        }
    }

    // Candidate base URLs from an "rdp:" address, followed by the configured http(s) fallbacks
    private ArrayList<String> buildFallbackUrls(String rdpUrl, ArrayList<String> fallbackUrls)
    {
        ArrayList<String> result = new ArrayList<>();

        String[] segments = rdpUrl.split(":");
        if(segments.length > 1)
        {
            String remoteDevId = segments[1];
            String port = segments[2];
            String localIp = segments[3];
            String localPort = segments[4];

            String local = "https://" + localIp + ":" + port;
            String remote = "https://" + remoteDevId + ":" + port;
            String remoteClear = "http://" + remoteDevId + ":" + localPort;

            result.add(local);
            result.add(remote);
            result.add(remoteClear);
        }

        if(fallbackUrls != null)
        {
            for (int i = 0; i < fallbackUrls.size(); i++)
            {
                String url = fallbackUrls.get(i);
                // Only entries starting with "http" are kept, which includes https and keeps
                // "rdp:" addresses out of the probe list.
                if (url.startsWith("http"))
                    result.add(url);
            }
        }

        return result;
    }

    public RsocketClient() { }

    public boolean isDisconnected()
    {
        // True with no socket, when ready is false, or while the socket isn't connected.
        return socket == null || !ready || !socket.connected();
    }

    public boolean isPaused()
    {
        return !ready;
    }

    /**
     * Attaches only to the socket held now; with none the listener is dropped, and a socket built
     * later by connectWebSocket starts without it.
     */
    public void subscribe(String event, Emitter.Listener listener)
    {
        if(socket != null)
            socket.on(event, listener);
    }

    public void markStopped()
    {
        running = false;
    }

    public void setReconnect(boolean value)
    {
        reconnect = value;
    }

    public void putHeader(String key, String value) { headers.put(key, value); }

    /**
     * Pauses discovery, turns off the reconnect flag and drops the socket, so the next connect()
     * runs init again with the stored settings.
     */
    public void disconnect()
    {
        if(rdpClient != null)
            rdpClient.pause();
        setReconnect(false);
        if(socket != null)
        {
            if(socket.connected())
            {
                running = false;
                socket.close();
            }
            socket = null;
        }
    }

    /**
     * With no socket, init is rerun from the settings stored by the previous init, and the socket
     * is opened only if one exists after that. Any failure clears running and goes to
     * errorCallback.
     */
    public void connect()
    {
        try
        {
            if(socket == null)
                init(context, accountId, preferLocal, serverHost, serverPath, fallbackUrls, headers, multiValueHeaders, urlCallback, errorCallback);
            if(socket != null)
            {
                running = true;
                socket.connect();
            }
        }
        catch(Exception e)
        {
            running = false;
            if(errorCallback != null)
                errorCallback.onError(e);
            return;
        }
    }

    public boolean isConnected()
    {
        return socket != null && socket.connected();
    }

    /**
     * Closes without dropping the socket, so a later connect() reopens the same socket instead of
     * running init.
     */
    public void stop()
    {
        running = false;
        if(socket != null)
            socket.close();
    }

    /**
     * Dropped without notice when there is no socket.
     */
    public void send(String name, Object... data)
    {
        if(socket != null)
            socket.emit(name, data);
    }

    public String getCurrentUrl()
    {
        return currentUrl == null ? "" : currentUrl;
    }

    public String getClientName()
    {
        return clientName == null ? "" : clientName;
    }

    public boolean isSupported() { return false; }

    /**
     * Stores the settings connect() reuses and picks a route: an empty account id connects
     * straight to serverHost plus serverPath, an account with preferLocal notifies logged-out
     * listeners and waits for discovery, and any other account connects straight. A null accountId
     * throws and is reported through errorCallback.
     */
    public void init(Context ctx, String accountId, boolean preferLocal,
                     String serverHost, String serverPath, ArrayList<String> fallbackUrls,
                     HashMap<String,String> headers, Map<String, List<String>> multiValueHeaders,
                     UrlCallback urlCallback, ErrorCallback errorCallback)
    {
        try
        {
            this.urlCallback = urlCallback;
            this.errorCallback = errorCallback;
            this.context = ctx;
            this.accountId = accountId;
            this.preferLocal = preferLocal;
            this.fallbackUrls = fallbackUrls != null ? fallbackUrls : new ArrayList<String>();
            this.headers = headers;
            this.multiValueHeaders = multiValueHeaders;

            if(accountId.equals(""))
            {
                this.serverHost = serverHost;
                this.serverPath = serverPath;
                String url = joinUrl(serverHost, serverPath);
                currentUrl = url;
                connectTo(url, url);
            }
            else
            {
                if(this.preferLocal)
                {
                    RainbowAuth.getInstance().notifyLoggedOutListeners();

                    this.serverHost = serverHost;
                    this.serverPath = serverPath;
                    String url = joinUrl(serverHost, serverPath);
                    currentUrl = url;
                    startRdpAsync();
                }
                else
                {
                    this.serverHost = serverHost;
                    this.serverPath = serverPath;
                    String url = joinUrl(serverHost, serverPath);
                    currentUrl = url;
                    connectTo(url, url);
                }
            }
        }
        catch(Exception e)
        {
            if(errorCallback != null)
                errorCallback.onError(e);
            return;
        }
    }

    public boolean isReconnectEnabled() { return reconnect; }

    private void startRdpAsync()
    {
        // Discovery setup runs on a background task, so init returns without waiting for it.
        Scheduler.runInBackground(this::startRdp);
    }
}
