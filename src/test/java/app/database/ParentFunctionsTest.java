package app.database;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.attrs.Md5Hasher;

import auth.session.RainbowAuth;

import database.wrapper.ReferenceCache;
import database.wrapper.SnapshotWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rainbowdb.RainbowServer;

/** The stand-in server's cloud functions, called as the app calls them (RequestBridge) and read back where the app reads. */
@RunWith(RobolectricTestRunner.class)
public class ParentFunctionsTest {
    private RainbowServer server;

    @Before
    public void connect() throws Exception {
        server = TestServer.start();
    }

    private static HashMap<String, Object> call(String function, String... fields) throws Exception {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) body.put(fields[i], fields[i + 1]);
        AtomicReference<HashMap<String, Object>> reply = new AtomicReference<>();
        boolean[] failed = new boolean[1];
        RequestBridge.getInstance().callService(RuntimeEnvironment.getApplication(), function, body, new RequestBridge.RequestCallback() {
            @Override public void onSuccess() { }
            @Override public void onError() { failed[0] = true; }
            @Override public String onResult(HashMap<String, Object> result) { reply.set(result); return null; }
        });
        await(() -> reply.get() != null || failed[0]);
        assertNotNull(reply.get());
        return reply.get();
    }

    private static String code(String function, String... fields) throws Exception {
        return (String) call(function, fields).get("code");
    }

    private static void login(String email, String pin, boolean accepted) throws Exception {
        RainbowDbTest.Login login = new RainbowDbTest.Login();
        Thread.sleep(600);
        RainbowAuth.getInstance().loginThrottled(email, Md5Hasher.md5KeyedHash(email, pin), login);
        await(() -> login.loggedIn != null);
        assertEquals(accepted, login.loggedIn);
    }

    private static SnapshotWrapper read(String path) throws Exception {
        RainbowDbTest.Listener once = new RainbowDbTest.Listener();
        ReferenceCache.getDefaultInstance().getReference().child(path).addValueListener(once);
        await(() -> !once.seen.isEmpty());
        return once.seen.get(0);
    }

    private void put(String path, String json) throws Exception {
        server.put(path, RainbowServer.JSON.readTree(json));
    }

    private void parent(String email, String pin) {
        server.users.set(email, RainbowServer.object("passwd", Md5Hasher.md5KeyedHash(email, pin), "uid", email));
    }

    @Test
    public void aNewParentSignsUpWithTheMailedPinAndSignsInWithIt() throws Exception {
        String email = "new@mail.com", serial = "c-new";
        put("devices/" + serial, "{\"givenname\": \"kid\"}");
        assertEquals("1", code("checkdevicehome", "_e_", email, "_s_", serial));
        assertEquals("9", code("createparentuser", "_e_", email, "_p_", "1234", "_s_", serial));
        assertEquals("5", code("requestnewparentpin", "_e_", email, "_s_", serial, "_m_", "i"));
        String pin = server.mailedPins.path(email).asText();
        String other = pin.equals("0000") ? "1111" : "0000";
        assertEquals("7", code("createparentuser", "_e_", email, "_p_", other, "_s_", serial));
        assertEquals("0", code("createparentuser", "_e_", email, "_p_", pin, "_s_", serial));
        assertEquals("4", code("createparentuser", "_e_", email, "_p_", pin, "_s_", serial));

        login(email, other, false);
        login(email, pin, true);
        assertEquals(email, RainbowAuth.getInstance().getUserId());
        assertEquals("2", code("checkdevicehome", "_e_", email, "_s_", serial));
    }

    @Test
    public void aLinkedDeviceIsInTheParentsDeviceListUntilUnlinked() throws Exception {
        String email = "link@mail.com", serial = "c-link";
        parent(email, "1234");
        put("devices/" + serial, "{\"givenname\": \"kid\"}");
        login(email, "1234", true);
        assertEquals("2", code("checkdeviceserial", "_s_", serial));
        assertEquals("1", code("checkdeviceserial", "_s_", "c-none"));
        assertEquals("11", code("devicelink", "_s_", "c-none"));

        assertEquals("0", code("devicelink", "_s_", serial));
        assertTrue(read("dp/" + email + "/de").hasChild(serial));
        assertEquals(email, read("devices/" + serial + "/homeactive").getValue());
        assertEquals("0", code("checkdeviceserial", "_s_", serial));
        assertEquals("4", code("devicelink", "_s_", serial));

        assertEquals("0", code("deviceunlink", "_s_", serial, "_d_", "false"));
        assertFalse(read("dp/" + email + "/de").hasChild(serial));
        assertFalse(read("devices/" + serial).hasChild("homeactive"));
        assertEquals("16", code("deviceunlink", "_s_", serial, "_d_", "false"));
    }

    @Test
    public void checkdevicehomeAnswersFromTheParentsAndTheDevice() throws Exception {
        String email = "home@mail.com";
        parent(email, "1234");
        put("devices/c-free", "{\"homeactive\": \"a@mail.com\"}");
        put("devices/c-full", "{\"homeactive\": \"a@mail.com,b@mail.com\"}");
        assertEquals("0", code("checkdevicehome", "_e_", email, "_s_", "c-absent"));
        assertEquals("3", code("checkdevicehome", "_e_", email, "_s_", "c-free"));
        assertEquals("4", code("checkdevicehome", "_e_", email, "_s_", "c-full"));
    }

    @Test
    public void aForgottenPinIsReplacedByTheMailedOneAndCanBeChanged() throws Exception {
        String email = "pin@mail.com", serial = "c-pin";
        parent(email, "1234");
        put("dp/" + email + "/de/" + serial, "true");
        assertEquals("12", code("requestparentforgotpin", "_e_", email, "_s_", "c-other", "_m_", "i"));
        assertEquals("12", code("restoreparentuser", "_e_", email, "_s_", serial, "_p_", "1234"));
        assertEquals("5", code("requestparentforgotpin", "_e_", email, "_s_", serial, "_m_", "i"));
        String pin = server.mailedPins.path(email).asText();
        assertEquals("6", code("restoreparentuser", "_e_", email, "_s_", serial, "_p_", pin.equals("0000") ? "1111" : "0000"));
        assertEquals("13", code("restoreparentuser", "_e_", email, "_s_", serial, "_p_", pin));
        assertEquals("12", code("restoreparentuser", "_e_", email, "_s_", serial, "_p_", pin));
        login(email, "1234", false);
        login(email, pin, true);

        assertEquals("13", code("requestparentchangepin", "_e_", email, "_s_", serial, "_p_", "4321", "_m_", "i"));
        assertEquals("14", code("requestparentchangepin", "_e_", "other@mail.com", "_s_", serial, "_p_", "4321", "_m_", "i"));
        login(email, "4321", true);
    }

    @Test
    public void theDevicesHomeSettingsComeBackAsTheAppParsesThem() throws Exception {
        String serial = "c-school";
        put("devices/" + serial, "{\"homemode\": 1, \"givenname\": \"kid\"}");
        assertEquals("17", code("devicehomeprofile", "_s_", serial));
        put("saveschool/" + serial, "{\"schoolfilter\": \"sf\", \"basefilter\": \"bf\", \"age\": 3,"
                + " \"bl\": [\"a.com\"], \"marked\": [{\"url\": \"b.com\", \"description\": \"B\"}]}");
        HashMap<String, Object> reply = call("devicehomeprofile", "_s_", serial);
        assertEquals("18", reply.get("code"));
        JSONObject data = new JSONObject((String) reply.get("data"));
        assertEquals(1, data.getInt("kind"));
        assertEquals("sf", data.getString("filter"));
        assertEquals(3, data.getInt("age"));
        assertEquals("a.com", data.getJSONArray("bl").getString(0));
        assertEquals("b.com", data.getJSONArray("marked").getJSONObject(0).getString("url"));

        JSONObject filter = new JSONObject((String) call("devicehomefilter", "_s_", serial).get("data"));
        assertEquals("sf", filter.getString("schoolfilter"));
        assertEquals("kid", filter.getString("name"));
    }
}
