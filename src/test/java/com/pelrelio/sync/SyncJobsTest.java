package com.pelrelio.sync;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.attrs.InterfacePrefs;
import app.attrs.Md5Hasher;
import app.database.TestParent;
import app.database.TestServer;
import app.dialogs.BlockedUrlStore;

import com.pelrelio.parent.internetperms.MarkersItem;
import com.pelrelio.parent.settings.DataFamily;

import database.wrapper.TaskCallback;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rainbowdb.RainbowServer;

/** The sync layer's jobs, through com.pelrelio.sync as the app joins it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private RainbowServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final InterfacePrefs prefs = InterfacePrefs.getInstance(context);

    static class Listener implements SyncListener {
        int loaded;
        int ended;

        @Override public void onStart() { ended++; }
        @Override public void onUpdated() { }
        @Override public void onLoaded() { loaded++; }
        @Override public void onCanceled() { }
    }

    @Before
    public void connect() throws Exception {
        server = TestServer.start();
    }

    static JsonNode json(String text) throws Exception {
        return RainbowServer.JSON.readTree(text.replace('\'', '"'));
    }

    @Test
    public void registerFillsTheLocalListsAndPreferencesFromTheFamilyNode() throws Exception {
        server.put("family/reg1", json("{'bl': ['a.com', 'none'], 'marked': [{'url': 'm.com', 'description': 'Maths'}],"
                + " 'categories': {'0': {'shared': ['s.com'], 'locked': ['l.com'], 'words': ['w'], 'wordsplus': ['p']}},"
                + " 'schoolfilter': 'sf', 'nickname': 'Kid', 'ulon': 123, 'filterkind': 2, 'fk': 1,"
                + " 'listen': {'start': '08:00', 'end': '09:00', 'value': 4}, 'sc': {'ap_3_07': 'app.x'}}"));
        server.put("states/reg1", json("{'on': true, 'androidversion': '1.50.0', 'dv': 8}"));
        Listener family = new Listener();
        Listener states = new Listener();
        FamilySync.register(context, "reg1", family, states);
        await(() -> family.loaded > 0 && states.loaded > 0);
        FamilySync.unregister(family, states);

        assertEquals(List.of("a.com"), new BlockedUrlStore(context, "reg1", 4).getItems());
        assertEquals("Maths", new BlockedUrlStore(context, "reg1", 5).getMarker("M.com").getDescrip());
        assertEquals(List.of("s.com"), new BlockedUrlStore(context, "reg1", 0).getItems());
        assertEquals(List.of("l.com"), new BlockedUrlStore(context, "reg1", 1).getItems());
        assertEquals(List.of("w"), new BlockedUrlStore(context, "reg1", 2).getItems());
        assertEquals(List.of("p"), new BlockedUrlStore(context, "reg1", 3).getItems());
        assertEquals("sf", prefs.getFamilySchoolFilter("reg1"));
        assertEquals("Kid", prefs.getHijoNapodo("reg1"));
        assertEquals(123L, prefs.getFamilyExtended("reg1"));
        assertEquals(2, prefs.getFilterKind("reg1"));
        assertEquals(4, prefs.getPleaseListenValue("reg1"));
        assertEquals(List.of("ap_3_07@@@@app.x"), prefs.getPlannerForGenioraList("reg1"));
        assertEquals("1.50.0", prefs.getAndVers("reg1"));
        assertEquals(8L, prefs.getStatesDv("reg1"));
    }

    @Test
    public void aWriteLandsInTheFamilyNodeWithItsChangeNotification() throws Exception {
        boolean[] done = new boolean[2];
        long before = System.currentTimeMillis();
        FamilySync.updateUnlockTime("wr1", true, new SyncResultListener() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onError() { done[1] = true; }
        });
        await(() -> done[0] || done[1]);
        assertTrue(done[0]);
        assertTrue(server.get("family/wr1/ulon").asLong() >= before);
        await(() -> server.get("nt/wr1").size() == 1);
        JsonNode change = server.get("nt/wr1").elements().next();
        assertEquals(10, change.path("ac").asInt());
        assertTrue(change.path("ti").asLong() >= before);
    }

    @Test
    public void aQueuedNotificationReachesThePhoneQueueAndAnHourOldOneIsDropped() throws Exception {
        server.put("nt/nt1/old", json("{'ti': " + (System.currentTimeMillis() - 2 * 3600 * 1000) + ", 'ac': 3, 'pu': 'x', 'ms': ''}"));
        SyncManager.registerClient(context, "nt1");
        SyncManager.queueNotification("nt1", 5, "parent@mail.com", "hello");
        await(() -> prefs.getHijoNotif("nt1").contains("hello") && !server.get("nt/nt1").has("old"));
        SyncManager.unregisterClient("nt1");
        JSONObject queue = new JSONObject(prefs.getHijoNotif("nt1"));
        assertEquals(1, queue.length());
        JSONObject entry = queue.getJSONObject(queue.keys().next());
        assertEquals(5, entry.getInt("ac"));
        assertEquals("parent@mail.com", entry.getString("pu"));
    }

    @Test
    public void aSectionsSettingsAreStoredAsItsPermissions() throws Exception {
        server.put("settings/sec1", json("{'fdays': 3, 'tgs': {'camera': 0, 'micro': 1, 'settings': 1, 'addapps': 0, 'alert': 0}, 'rdb': 0}"));
        Listener listener = new Listener();
        DeviceSyncManager2.addListener(context, listener);
        DeviceSyncManager2.registerDevice(context, "sec1");
        await(() -> DeviceSyncManager2.isDeviceSynced("sec1") && listener.loaded > 0);
        DeviceSyncManager2.unregisterDevice("sec1");
        DeviceSyncManager2.removeListener(listener);
        assertEquals("{\"camera\":0,\"micro\":1,\"settings\":1,\"addApps\":0}", prefs.getFamilyAndSettingsPerms("sec1"));
        assertEquals(3, prefs.getSettingsFDays("sec1"));
        assertEquals(0, prefs.getFamilyAndSettingsPermsAlert("sec1"));
    }

    /** A callback of any of CloudFunctions' or AuthSyncManager's interfaces that records the names of the methods called. */
    @SuppressWarnings("unchecked")
    static <T> T heard(Class<T> type, List<String> heard) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            heard.add(method.getName());
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    private static List<String> outcome(Consumer<List<String>> request) throws Exception {
        List<String> heard = new ArrayList<>();
        request.accept(heard);
        await(() -> !heard.isEmpty());
        return heard;
    }

    /** Signs out first, so that each sign-in starts the sync session afresh. */
    private void signIn(String email, String password, String outcome) throws Exception {
        AuthSyncManager.refreshClient();
        Thread.sleep(600);
        assertEquals(List.of(outcome), outcome(heard -> AuthSyncManager.signInWithCallback(context, email, password, heard(AuthSyncManager.AuthCallback.class, heard))));
    }

    @Test
    public void aNewParentSignsUpWithTheMailedPinAndThenSignsIn() throws Exception {
        String email = "new.parent@mail.com";
        server.put("devices/cp1", json("{'givenname': 'Leo'}"));
        assertEquals(List.of("onRetryLater"), outcome(heard -> CloudFunctions.requestNewParentPin(context, email, "cp1", heard(CloudFunctions.RequestPinCallback.class, heard))));
        String pin = server.mailedPins.path(email).asText();
        assertEquals(List.of("onSuccess"), outcome(heard -> CloudFunctions.createParentUser(context, email, pin, "cp1", heard(CloudFunctions.ParentUserCallback.class, heard))));

        signIn(email, Md5Hasher.md5KeyedHash(email, pin.equals("0000") ? "1111" : "0000"), "onSuccess");
        assertFalse(AuthSyncManager.hasSession());
        signIn(email, Md5Hasher.md5KeyedHash(email, pin), "onSignedIn");
        assertEquals(email, AuthSyncManager.getUserEmail());
        AuthSyncManager.refreshClient();
        await(() -> !AuthSyncManager.hasSession());
    }

    @Test
    public void aLinkedDeviceIsListedAndWatchedByTheSyncService() throws Exception {
        String email = "parent2@mail.com";
        String password = Md5Hasher.md5KeyedHash(email, "1234");
        server.users.set(email, RainbowServer.object("passwd", password, "uid", "u2"));
        server.put("devices/dev9", json("{'secbase': 'sec9', 'givenname': 'Ana'}"));
        server.put("settings/sec9", json("{'fdays': 5}"));
        int[] reset = new int[1];
        TestParent.newSession(context).addListener(new SyncListener2() {
            @Override public void onStateChanged(boolean connected) { }
            @Override public void onSync() { }
            @Override public void onReset() { reset[0]++; }
        });
        signIn(email, password, "onSignedIn");
        await(() -> reset[0] > 0);
        assertEquals(List.of("onSuccess"), outcome(heard -> CloudFunctions.linkDevice(context, "dev9", heard(CloudFunctions.DeviceLinkCallback.class, heard))));
        await(() -> new DeviceRepository(context).exists("dev9") && DeviceSyncManager2.isDeviceSynced("sec9"));
        assertEquals("dev9", DeviceRepository.SELECTED);
        assertEquals("Ana", prefs.getHijoNombre("dev9"));
        assertEquals("u2", prefs.getDevicesEmailActive("dev9"));
        assertEquals(5, prefs.getSettingsFDays("sec9"));
        AuthSyncManager.refreshClient();
        await(() -> !AuthSyncManager.hasSession());
    }

    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(List.of(items));
    }

    @Test
    public void plainModeWritesItsFilterKindAndClearsTheLists() throws Exception {
        server.put("family/md1", json("{'bl': ['a.com'], 'categories': {'0': {'shared': ['s']}}, 'filterkind': 2, 'fk': 3, 'schoolfilter': 'sf'}"));
        List<String> heard = new ArrayList<>();
        SyncLauncher.startPlain(context, "md1", 1, 0, heard(NotificationSource.class, heard));
        await(() -> server.get("family/md1/filterkind").asInt() == 0 && server.get("nt/md1").size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("reset"), heard);
        JsonNode family = server.get("family/md1");
        assertEquals(2, family.path("age").asInt());
        assertEquals("", family.path("schoolfilter").asText());
        assertFalse(family.has("bl") || family.has("categories") || family.has("fk"));
    }

    @Test
    public void theFilterListsAreBackedUpAndReadBackIntoTheSavedStores() throws Exception {
        BlockedUrlStore blocked = new BlockedUrlStore(context, "bk1", 4);
        blocked.add("b.com");
        blocked.save();
        BlockedUrlStore marked = new BlockedUrlStore(context, "bk1", 5);
        marked.addMarker(new MarkersItem("m.com", "Maths", 0, 2));
        marked.save();
        prefs.setFamilySchoolFilter("bk1", "sf");
        Map<String, Object> backup = new HashMap<>();
        FilterSyncManager.putFilters(context, "bk1", 0, backup);
        assertEquals(List.of("onSuccess"), outcome(heard -> DatabasePaths.getRegionRef().getReference().updateChildren(backup, heard(TaskCallback.class, heard))));
        assertEquals("m.com", server.get("savefamily/bk1/marked/0/url").asText());

        Listener listener = new Listener();
        FilterSyncManager.startFilterSync(context, "bk1", listener);
        await(() -> listener.loaded > 0);
        FilterSyncManager.stopFilterSync(listener);
        assertEquals(List.of("b.com"), new BlockedUrlStore(context, "bk1", 10).getItems());
        assertEquals("Maths", new BlockedUrlStore(context, "bk1", 11).getMarker("m.com").getDescrip());
        assertEquals("sf", prefs.getSaveFamilySchoolFilter("bk1"));
        assertTrue(prefs.isKeySaveFamilyExists("bk1"));
    }

    @Test
    public void aWholeFamilyIsUploadedInOneUpdate() throws Exception {
        DataFamily family = new DataFamily(list("b.com"), list("s.com"), list("l.com"), list("w"), list("p"),
                list(new MarkersItem("m.com", "Maths", 0, 2)), 1, list("ap_3_07@@@@app.x", "li_1_08@@@@2"), "pkg.a:1");
        assertEquals(List.of("reset"), outcome(heard -> FamilySync.uploadFamily(context, "up1", family, heard(NotificationSource.class, heard))));
        JsonNode node = server.get("family/up1");
        assertEquals("b.com", node.path("bl").path("0").asText());
        assertEquals("s.com", node.path("categories").path("0").path("shared").path("0").asText());
        assertEquals("p", node.path("categories").path("0").path("wordsplus").path("0").asText());
        assertEquals("Maths", node.path("marked").path("0").path("description").asText());
        assertEquals("app.x", node.path("sc").path("ap_3_07").asText());
        assertEquals("2", node.path("sc").path("li_1_08").asText());
        assertEquals(1, node.path("history").asInt());
        assertEquals(1, node.path("filterkind").asInt());
        assertEquals("pkg.a:1", node.path("kpp").asText());
    }

    @Test
    public void theAppsStartEnqueuesTheJobWhichStartsTheServiceAndItsMinuteAlarm() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] started = new boolean[1];
        AuthSyncManager.startSession(activity, new AuthSyncManager.AuthCallback() {
            @Override public void onSuccess() { }
            @Override public void onSignedIn() { started[0] = true; }
        });
        assertTrue(started[0]);
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(JobService.JOB_ID));

        Robolectric.buildService(JobService.class).create().get().onHandleWork(new Intent());
        assertNotNull(LocalSyncService.getInstance(context));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(60000L, shadowOf(alarms).getNextScheduledAlarm().interval);
    }
}
