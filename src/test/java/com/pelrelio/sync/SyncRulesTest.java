package com.pelrelio.sync;

import static app.database.TestServer.await;
import static com.pelrelio.sync.SyncJobsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.attrs.InterfacePrefs;
import app.database.TestServer;

import com.pelrelio.parent.internetperms.MarkersItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rainbowdb.RainbowServer;

/** The rules the sync jobs rest on: the plan flags, the key builders and the reply codes. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private RainbowServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SyncJobsTest.Listener primary = new SyncJobsTest.Listener();
    private final SyncJobsTest.Listener secondary = new SyncJobsTest.Listener();

    @Before
    public void connect() throws Exception {
        server = TestServer.start();
    }

    /** Sets states/flags1 on the server and waits until FamilySync has read it into the preferences. */
    private void states(long dv, String version) throws Exception {
        server.put("states/flags1", json("{'on': true, " + (dv == 0 ? "" : "'dv': " + dv + ", ") + "'androidversion': '" + version + "'}"));
        server.changed("states/flags1");
        FamilySync.register(context, "flags1", primary, secondary);
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        await(() -> prefs.getStatesDv("flags1") == dv && prefs.getAndVers("flags1").equals(version));
    }

    @Test
    public void thePlanFlagsComeOnlyFromTheDevicesStates() throws Exception {
        DeviceRepository.SELECTED = "flags1";
        states(0, "1.20");
        assertTrue(FamilySync.needsUpgrade());
        assertFalse(FamilySync.isLimited());
        assertFalse(FamilySync.isRestricted());
        assertTrue(FamilySync.isNewerThan146());

        states(1, "1.20");
        assertFalse(FamilySync.needsUpgrade());
        assertTrue(FamilySync.isLimited());
        assertTrue(FamilySync.isRestricted());
        assertFalse(FamilySync.isNewerThan146());

        states(0x100000001L, "1.46");
        assertTrue(FamilySync.needsUpgrade());
        assertTrue(FamilySync.isNewerThan146());

        states(2, "1.50.0");
        assertFalse(FamilySync.needsUpgrade());
        assertFalse(FamilySync.isLimited());
        assertTrue(FamilySync.isNewerThan146());
        FamilySync.unregister(primary, secondary);
    }

    @Test
    public void plannerKeysAndVersionsAreBuiltAndCompared() {
        assertEquals("ap_3_07", FamilySync.apKey(3, 7));
        assertEquals("li_0_23", FamilySync.liKey(0, 23));
        assertEquals("mn_6_00", FamilySync.mnKey(6, 0));
        assertEquals("pe_1_12", FamilySync.peKey(1, 12));
        assertEquals("family/d1/sc/", DatabasePaths.getFamilySchoolPath("d1"));
        assertEquals(0, FamilySync.compareVersions("1.46", "1.46.0"));
        assertEquals(1, FamilySync.compareVersions("1.10", "1.9"));
        assertEquals(-1, FamilySync.compareVersions("", "1.0"));
        assertEquals(-1, FamilySync.compareVersions("1.x", "1.0"));
    }

    /** Calls a cloud function whose server side, for this test only, answers the given reply. */
    private List<String> call(String name, String reply, java.util.function.Consumer<List<String>> request) throws Exception {
        RainbowServer.Function saved = server.functions.put(name, (s, body, user) -> json(reply));
        List<String> heard = new ArrayList<>();
        try {
            request.accept(heard);
            await(() -> !heard.isEmpty());
        } finally {
            if (saved == null) server.functions.remove(name); else server.functions.put(name, saved);
        }
        return heard;
    }

    private List<String> serial(String reply) throws Exception {
        return call("checkdeviceserial", reply, heard -> CloudFunctions.checkDeviceSerial(context, "c123", SyncJobsTest.heard(CloudFunctions.SerialCheckCallback.class, heard)));
    }

    @Test
    public void eachReplyCodeReachesItsOneCallback() throws Exception {
        assertEquals(List.of("onRegistered"), serial("{'code': 0}"));
        assertEquals(List.of("onPending"), serial("{'code': 1}"));
        assertEquals(List.of("onRequested"), serial("{'code': 2}"));
        assertEquals(List.of("onError"), serial("{'code': 9}"));
        assertEquals(List.of("onError"), serial("{'reason': 'no code'}"));
        assertEquals(List.of("onAlreadyLinked"), call("devicelink", "{'code': 4}",
                heard -> CloudFunctions.linkDevice(context, "c123", SyncJobsTest.heard(CloudFunctions.DeviceLinkCallback.class, heard))));
        assertEquals(List.of("onNotFound"), call("restoreparentuser", "{'code': 4}",
                heard -> CloudFunctions.restoreParentUser(context, "a@b.c", "c123", "1234", SyncJobsTest.heard(CloudFunctions.RestoreUserCallback.class, heard))));
    }

    @Test
    public void aProfileReplyKeepsItsListsAndFields() throws Exception {
        List<String> profile = call("devicehomeprofile", "{'code': 18, 'data': {'kind': 1, 'filter': 'f', 'basefilter': 'b', 'age': 4,"
                + " 'bl': ['x.com', 'y.com'], 'marked': [{'url': 'm.com', 'description': 'Maths'}]}}",
                heard -> CloudFunctions.getDeviceHomeProfile(context, "c123", new CloudFunctions.DeviceHomeFilterCallback() {
                    @Override public void onError() { heard.add("error"); }
                    @Override public void onCode17() { heard.add("17"); }
                    @Override public void onFilterReady(Context ctx, String section, int kind, ArrayList<MarkersItem> marks, ArrayList<String> urls, String base, String filter, int age) {
                        heard.add(section + " " + kind + " " + marks.get(0).getUrl() + " " + urls + " " + base + " " + filter + " " + age);
                    }
                }));
        assertEquals(List.of("c123 1 m.com [x.com, y.com] b f 4"), profile);
    }
}
