package app.database;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelrelio.parent.R;

import database.wrapper.DatabaseManager;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import rainbowdb.RainbowServer;

/**
 * Starts the RainbowDB stand-in on a free port of 127.0.0.1, once for all tests, and points the
 * app's setting at it before DatabaseManager starts the data layer, as the app's start does.
 */
public final class TestServer {
    private static RainbowServer server;

    public static synchronized RainbowServer start() throws Exception {
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Context context = RuntimeEnvironment.getApplication();
            server = new RainbowServer(port, context.getString(R.string.rainbowdb_app_id), null);
            server.start();
            Prefs.setServer(context, "http://127.0.0.1:" + port + "/", "", "");
            DatabaseManager.initWithContext(context);
        }
        await(() -> RainbowApp.getDefault().isConnected());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
