/*
 * Keeps one shared mDNS browser for a DNS-SD service type (getInstance uses the HTTP one) and
 * reports what it sees to registered DiscoveryListener objects. resume and pause post work to a
 * private handler thread, which holds a multicast lock, watches the default network and runs a
 * JmDNS instance bound to the device's Wi-Fi IPv4 address. JmDNS events flow through
 * ResponseHandler into the listener fan-out methods, and an accepted resolved service sets the
 * found flag. When found is still false after the delay, discoverTask tears down JmDNS and starts
 * a new query, and network changes push that restart back by another five seconds.
 */
package net.veltavo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class MdnsDiscoverer {

	/**
	 * Callbacks run while listenersLock is held: onFound on serviceAdded, onLost on
	 * serviceRemoved, onChanged ten seconds after a query starts, and accept when a service
	 * resolves, where any true vote marks it found.
	 */
	public interface DiscoveryListener {
		void onFound( ServiceInfo info );
		void onLost( ServiceInfo info );
		void onChanged();
		boolean accept( ServiceInfo info );
	}

	private static MdnsDiscoverer instance;
	/**
	 * Set by serviceResolved, cleared by removals, by each startQuery and by stopDiscovery, and
	 * read by discoverTask to decide whether to rebuild the query.
	 */
	private boolean found = false;
	private ResponseHandler listener = new ResponseHandler();

	private Runnable discoverTask;
	/**
	 * Posted ten seconds after startQuery to call onChanged on listeners; removed by stopQuery,
	 * scheduleRestart, cancelResolve and each restart.
	 */
	private Runnable resolveTask = () ->
			MdnsDiscoverer.this.notifyListenersChanged();

	private HandlerThread handlerThread = null;

	private JmDNS mdnsService;
	private String serviceType;

	private Context context;
	/**
	 * Stays null if startHandlerThread fails; pause and resume use it unchecked, so their catch
	 * blocks then swallow the failure.
	 */
	private Handler handler = null;

	private WifiManager.MulticastLock multicastLock = null;

	private ConnectivityManager.NetworkCallback networkCallback;
	private boolean callbackRegistered = false;
	/**
	 * Starts true, so nothing is queried until resume runs startDiscovery.
	 */
	private boolean paused;

	private Object listenersLock = new Object();
	private ArrayList<DiscoveryListener> listeners = new ArrayList<DiscoveryListener>();

	private class ResponseHandler implements ServiceListener {

		@Override
		public void serviceResolved(ServiceEvent event ) {
			// Overwrites found with this service's verdict, so a later rejected service clears an
			// earlier acceptance.
			found = shouldAccept(event.getInfo());
		}

		@Override
		public void serviceRemoved( ServiceEvent event ) {
			found = false;
			notifyLost( event.getInfo() );
		}

		@Override
		public void serviceAdded(ServiceEvent event ) {
			notifyFound( event.getInfo() );
		}
	}

	MdnsDiscoverer( Context context, String service_type ) throws IOException {
		// Restarts the query after a pause when no accepted service has been found
		this.discoverTask = new Runnable() {
			@Override
			public void run() {
				try {
					if( !paused ) {
						if( !found ) {
							try {
								Log.w("Discover","stopDiscover");
								handler.removeCallbacks( resolveTask );
								if( mdnsService != null ) {
									mdnsService.removeServiceListener( serviceType, listener );
									mdnsService.close();
									mdnsService = null;
								}
							}catch (Exception e) {
								Log.e( "Discover", e.toString() );
							}
							// The sleep blocks the handler thread for three seconds, so a pause or
							// resume posted meanwhile runs only afterwards.
							Thread.sleep( 3000 );
							Log.w("Discover","startDiscover");
							startQuery();

						}
					}
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}
		};
		// Every default-network change except the ignored loss events pushes the restart back via
		// scheduleRestart; the callback is only registered on API 24 and later.
		this.networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				try {
					scheduleRestart();
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}

			@Override
			public void onLosing(Network network, int maxMsToLive) {
			}

			@Override
			public void onLost(Network network) {
			}

			@Override
			public void onUnavailable() {
			}

			@Override
			public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
				try {
					scheduleRestart();
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}

			@Override
			public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
				try {
					scheduleRestart();
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}

			@Override
			public void onBlockedStatusChanged(Network network, boolean blocked) {
				try {
					scheduleRestart();
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}
		};

		// Keeps the application context so the singleton does not retain a shorter-lived one.
		this.context = context.getApplicationContext();
		this.mdnsService = null;
		this.serviceType = service_type;
		this.paused = true;

		startHandlerThread();
	}

	private void notifyListenersChanged() {
		try {
			notifyStale();
		}catch (Exception e) {
		}
	}

	private void stopDiscovery() {
		try {
			// Setting paused first makes later scheduleRestart calls and a queued discoverTask do
			// nothing.
			if( !paused ) {
				paused = true;
				releaseMulticastLock();
				unregisterNetworkCallback();
				handler.removeCallbacks(resolveTask);
				handler.removeCallbacks(discoverTask);
				mdnsService.removeServiceListener( serviceType, listener );
				mdnsService.close();
				mdnsService = null;
				found = false;
			}
		}catch (Exception e) {
		}
	}

	private void startDiscovery() {
		try {
			if( paused ) {
				paused = false;
				acquireMulticastLock();
				registerNetworkCallback();
				startQuery();
				// Clears both tasks after startQuery, including the resolveTask it just posted, so
				// the first follow-up is discoverTask five seconds later.
				handler.removeCallbacks(resolveTask);
				handler.removeCallbacks(discoverTask);

				handler.postDelayed(discoverTask, 5000);

			}
		}catch (Exception e) {
		}
	}

	private void registerNetworkCallback() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) return;

			// Prevents registering the same callback twice across repeated starts.
			if (callbackRegistered) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				connectivityManager.registerDefaultNetworkCallback(networkCallback);
			}
			callbackRegistered = true;
		}catch ( Exception e) {
			Log.e( "Discover", e.toString() );
		}
	}

	private void startHandlerThread() {
		try {
			if (handlerThread == null) {
				handlerThread = new HandlerThread("Discover");
				handlerThread.setPriority(Thread.MIN_PRIORITY);
				handlerThread.start();
				// A Handler on this looper serialises start, stop and restart work on one
				// background thread.
				handler = new Handler(handlerThread.getLooper());
			}
		}catch (Exception e) {
			handlerThread = null;
			handler = null;
		}
	}

	private void acquireMulticastLock() {
		try {
			// Releases an earlier held lock first so repeated starts do not stack
			// reference-counted acquisitions.
			releaseMulticastLock();
			if( multicastLock == null ) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				multicastLock = wifiManager.createMulticastLock("multicastLock");
				multicastLock.setReferenceCounted(true);
				multicastLock.acquire();
				Log.w( "Discover", "multicastlock" );
			}
		}catch (Exception e) {
			Log.e( "Discover", e.toString() );
		}
	}

	private void unregisterNetworkCallback() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) return;

			if (!callbackRegistered) {
				return;
			}
			connectivityManager.unregisterNetworkCallback(networkCallback);
			callbackRegistered = false;
		}catch ( Exception e) {
			Log.e( "Discover", e.toString() );
		}
	}

	private void releaseMulticastLock() {
		try {
			if( multicastLock != null ) {

				if (multicastLock.isHeld()) {
					multicastLock.release();
					multicastLock = null;
				}
				Log.w( "Discover", "multicastunlock" );
			}
		}catch (Exception e) {
			Log.e( "Discover", e.toString() );
		}
	}

	public void scheduleRestart() {
		// Debounces restarts: events at 0 s and 2 s leave one discoverTask at 7 s, which rebuilds
		// the query only if found is still false.
		if( this.handler != null && !paused ) {
			this.handler.removeCallbacks( resolveTask );
			this.handler.removeCallbacks( discoverTask );
			this.handler.postDelayed( discoverTask, 5000 );
		}
	}

	private void startQuery() {
		try {
			// Reset before the new query so only services accepted from this instance count.
			found = false;
			WifiManager wifi = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
			InetAddress ia = getLocalAddress( wifi );
			String host = ia.getHostName();
			String addr = ia.getHostAddress();
			// Closes any previous JmDNS so only one instance listens at a time.
			stopQuery();
			mdnsService = JmDNS.create( InetAddress.getByName( addr ), host );
			mdnsService.addServiceListener( serviceType, listener );
			handler.removeCallbacks( resolveTask );
			handler.postDelayed( resolveTask, 10000 );
		}catch (Exception e) {
			Log.e( "Discover", e.toString() );
		}
	}

	private void stopQuery() {
		try {
			handler.removeCallbacks( resolveTask );
			if( mdnsService != null ) {
				mdnsService.removeServiceListener( serviceType, listener );
				mdnsService.close();
				mdnsService = null;
			}
		}catch (Exception e) {
		}
	}

	public void addListener( DiscoveryListener discoveryListener ) {
		synchronized( listenersLock ) {
			// Duplicates, judged by equals, are ignored.
			if( !listeners.contains( discoveryListener ) ) {
				listeners.add( discoveryListener );
			}
			if( listeners.size() == 0 ) {
				found = false;
			}
		}
	}
	/**
	 * Stopping runs on the handler thread, after any work already queued there.
	 */
	public void pause() {
		try {
			handler.post( () -> MdnsDiscoverer.this.stopDiscovery() );
		}catch (Exception e) {
		}
	}

	public void resume() {
		try {
			handler.post( () -> MdnsDiscoverer.this.startDiscovery() );
		}catch (Exception e) {
		}
	}

	/**
	 * The index loop re-reads size each pass and the lock is reentrant, so a listener that adds
	 * another listener from its callback does not break the loop and the new one is also called.
	 */
	private void notifyFound( ServiceInfo info ) {
		synchronized( listenersLock ) {
			for ( int i = 0; i < listeners.size(); i++ ) {
				try {
					listeners.get(i).onFound( info );
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}
		}
	}
	private void notifyLost( ServiceInfo info ) {
		synchronized( listenersLock ) {
			for ( int i = 0; i < listeners.size(); i++ ) {
				try {
					listeners.get(i).onLost( info );
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}
		}
	}

	// True if at least one listener accepts the service; every listener is asked
	private boolean shouldAccept( ServiceInfo info ) {
		boolean ret = false;
		synchronized( listenersLock ) {
			for( int i = 0; i < listeners.size(); i++ ) {
				try {
					if( listeners.get( i ).accept( info ) || ret ) {
						ret = true;
					}
				}catch (Exception e) {
					// A listener that throws counts as not accepting.
					Log.e( "Discover", e.toString() );
				}
			}
		}
		return ret;
	}

	private void notifyStale() {
		synchronized( listenersLock ) {
			for ( int i = 0; i < listeners.size(); i++ ) {
				try {
					listeners.get( i ).onChanged();
				}catch (Exception e) {
					Log.e( "Discover", e.toString() );
				}
			}
		}
	}

	/**
	 * Stops the pending onChanged notification without touching the restart timer.
	 */
	public void cancelResolve() {
		if( handler != null ) {
			handler.removeCallbacks(resolveTask);
		}
	}

	// The Wi-Fi IPv4 address is packed little-endian into an int
	private InetAddress getLocalAddress( WifiManager wifi ) {
		InetAddress result = null;
		try {
			// This fixed address is kept only if building the Wi-Fi address throws.
			result = InetAddress.getByName("10.0.0.2" );
			int ip = wifi.getConnectionInfo().getIpAddress();
			byte[] quads = new byte[4];
			for( int k = 0; k < 4; k++ ) {
				// Example: 0x0100A8C0 gives bytes 192, 168, 0, 1, and an address of 0 gives
				// 0.0.0.0.
				quads[k] = (byte) ((ip >> (k * 8)) & 0xFF);
			}
			InetAddress address = InetAddress.getByAddress(quads);
			result = address;
		} catch (UnknownHostException ex) {
			Log.w( "Discover", String.format( "getDeviceIpAddress Error: %s", ex.getMessage() ) );
		}
		return result;
	}

	public static MdnsDiscoverer getInstance( Context ctx ) {
		try {
			// A failed construction leaves instance null, so this returns null and a later call
			// tries again.
			if( MdnsDiscoverer.instance == null ) {
				MdnsDiscoverer.instance = new MdnsDiscoverer( ctx,"_http._tcp.local." );
			}
		}catch (Exception e) {
			MdnsDiscoverer.instance = null;
		}
		return MdnsDiscoverer.instance;
	}
}
