package com.pelrelio.sync;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import app.attrs.InterfacePrefs;
import app.attrs.Md5Hasher;
import app.database.TestServer;
import app.dialogs.BlockedUrlStore;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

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

    @Test
    public void aSignedInAccountsDevicesAreListedAndWatchedByTheSyncService() throws Exception {
        String email = "parent2@mail.com";
        String password = Md5Hasher.md5KeyedHash(email, "1234");
        server.users.set(email, RainbowServer.object("passwd", password, "uid", "u2"));
        server.put("dp/" + email + "/de/dev9", json("true"));
        server.put("devices/dev9", json("{'homeactive': 'u2', 'secbase': 'sec9', 'givenname': 'Ana'}"));
        server.put("settings/sec9", json("{'fdays': 5}"));
        int[] reset = new int[1];
        LocalSyncService service = new LocalSyncService(context);
        service.addListener(new SyncListener2() {
            @Override public void onStateChanged(boolean connected) { }
            @Override public void onSync() { }
            @Override public void onReset() { reset[0]++; }
        });
        Thread.sleep(600);
        AuthSyncManager.signIn(context, email, password);
        await(() -> reset[0] > 0 && DeviceSyncManager2.isDeviceSynced("sec9"));
        assertEquals(email, AuthSyncManager.getUserEmail());
        assertEquals(List.of("dev9"), new DeviceRepository(context).getDevices());
        assertEquals("dev9", DeviceRepository.SELECTED);
        assertEquals("Ana", prefs.getHijoNombre("dev9"));
        assertEquals(5, prefs.getSettingsFDays("sec9"));
        AuthSyncManager.refreshClient();
        await(() -> !AuthSyncManager.hasSession());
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
