package app.database;

import static app.database.TestServer.await;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelrelio.sync.AuthSyncManager;
import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.DeviceSyncManager2;
import com.pelrelio.sync.LocalSyncService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.attrs.Md5Hasher;
import app.common.NetworkReceiver;
import auth.session.RainbowAuth;
import rainbowdb.RainbowServer;

/**
 * What every screen's test starts from: the stand-in server, a parent signed in through
 * AuthSyncManager, and one device of theirs linked through CloudFunctions and selected, as the app
 * does it. The plan flags (states/<device>/dv) are written here only when the test asks for them.
 */
public final class TestParent {
    public static final String PIN = "1234";

    public static JsonNode json(String text) throws Exception {
        return RainbowServer.JSON.readTree(text.replace('\'', '"'));
    }

    /**
     * Signs in a parent whose account holds {@code device} (section {@code device + "s"}, named
     * {@code name}), with the plan flags {@code dv} (none when 0), and waits until the device is
     * listed, synced and selected. Returns the server. The family and states nodes reach the
     * preferences once a screen registers with FamilySync, as the screens do.
     */
    public static RainbowServer signInWithDevice(String email, String device, String name, long dv) throws Exception {
        RainbowServer server = TestServer.start();
        Context context = RuntimeEnvironment.getApplication();
        String password = Md5Hasher.md5KeyedHash(email, PIN);
        server.users.set(email, RainbowServer.object("passwd", password, "uid", "uid-" + device));
        server.put("devices/" + device, json("{'secbase': '" + device + "s', 'givenname': '" + name + "'}"));
        server.put("settings/" + device + "s", json("{'fdays': 7}"));
        if (dv != 0) server.put("states/" + device, json("{'on': true, 'dv': " + dv + "}"));
        newSession(context);
        AuthSyncManager.refreshClient();
        Thread.sleep(600);
        List<String> heard = new ArrayList<>();
        AuthSyncManager.signInWithCallback(context, email, password, record(AuthSyncManager.AuthCallback.class, heard));
        await(() -> !heard.isEmpty());
        assertTrue(heard.toString(), heard.contains("onSignedIn"));
        heard.clear();
        CloudFunctions.linkDevice(context, device, record(CloudFunctions.DeviceLinkCallback.class, heard));
        await(() -> !heard.isEmpty());
        await(() -> device.equals(DeviceRepository.SELECTED) && DeviceSyncManager2.isDeviceSynced(device + "s"));
        return server;
    }

    /**
     * Each test has its own Application: the sync session of an earlier test stops and a new one
     * starts on this test's context, as the app's start would create it.
     */
    public static LocalSyncService newSession(Context context) {
        LocalSyncService old = LocalSyncService.getInstance(context);
        if (old != null) {
            old.stopSync();
            RainbowAuth.getInstance().removeUserListener(old);
            NetworkReceiver.removeListener(old);
        }
        return new LocalSyncService(context);
    }

    /** A callback of one of the app's listener interfaces that records the names of the methods called. */
    @SuppressWarnings("unchecked")
    public static <T> T record(Class<T> type, List<String> heard) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            heard.add(method.getName());
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
