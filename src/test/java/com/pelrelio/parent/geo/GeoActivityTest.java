package com.pelrelio.parent.geo;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pelrelio.parent.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.attrs.InterfacePrefs;
import app.database.TestParent;
import rainbowdb.RainbowServer;

/** The location map against the stand-in server, without Google Play services (no map arrives). */
@RunWith(RobolectricTestRunner.class)
public class GeoActivityTest {
    private static int devices;
    private String device;
    private ActivityController<GeoActivity> controller;

    /** A position as the child's device writes it, taken hoursAgo hours ago. */
    private static String position(String key, double hoursAgo) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fecha = utc.format(new Date(System.currentTimeMillis() - (long) (hoursAgo * 3600000)));
        return "'" + key + "': {'latitud': 40." + key.length() + ", 'longitud': -3.5, 'fecha': '" + fecha + "', 'radio': 10}";
    }

    private RainbowServer signIn(String positions) throws Exception {
        device = "geo-kid" + ++devices;
        RainbowServer server = TestParent.signInWithDevice(device + "@parent.test", device, "Geo Kid", 0);
        server.put("family/" + device, TestParent.json("{'geo': 0}"));
        server.put("positionfamily/" + device, TestParent.json("{" + positions + "}"));
        return server;
    }

    private GeoActivity open() {
        controller = Robolectric.buildActivity(GeoActivity.class).setup();
        return controller.get();
    }

    private static String counter(GeoActivity activity) {
        TextView counter = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.geoPageCounter);
        return counter.getText().toString();
    }

    private static String keys(GeoActivity activity) {
        Adapter adapter = ((ListView) activity.findViewById(R.id.geoListView)).getAdapter();
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            keys.append(((GeoItem) adapter.getItem(i)).getKey()).append(' ');
        return keys.toString().trim();
    }

    private static void click(GeoActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void opensWithTheNewestFourPositionsAndPagesThroughTheRest() throws Exception {
        signIn(position("a", 6) + ", " + position("b", 1) + ", " + position("c", 3) + ", " + position("d", 2) + ", "
                + position("e", 5) + ", " + position("f", 4) + ", " + position("old", 24 * 8));
        GeoActivity activity = open();
        await(() -> counter(activity).equals("1/2"));
        assertEquals("b d c f", keys(activity));

        click(activity, R.id.geoNext);
        assertEquals("2/2", counter(activity));
        assertEquals("e a", keys(activity));
        assertFalse(activity.findViewById(R.id.geoNext).isEnabled());
        click(activity, R.id.geoPrev);
        assertEquals("1/2", counter(activity));
        click(activity, R.id.geoLast);
        assertEquals("e a", keys(activity));
        click(activity, R.id.geoFirst);
        assertEquals("b d c f", keys(activity));
        assertFalse(activity.findViewById(R.id.geoPrev).isEnabled());

        ListView list = activity.findViewById(R.id.geoListView);
        assertEquals("1", ((GeoItem) list.getAdapter().getItem(0)).getIp());
        shadowOf(list).performItemClick(2);
        assertEquals("0", ((GeoItem) list.getAdapter().getItem(0)).getIp());
        assertEquals("1", ((GeoItem) list.getAdapter().getItem(2)).getIp());
        shadowOf(list).populateItems();
        assertTrue(list.getChildAt(2).isActivated());
    }

    @Test
    public void geoFlagIsWrittenAndTheWarningIsNotShownAgain() throws Exception {
        RainbowServer server = signIn(position("a", 1));
        GeoActivity activity = open();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.geo_warning), ((TextView) warning.findViewById(R.id.message)).getText().toString());
        warning.findViewById(R.id.dialogCheck).performClick();
        warning.findViewById(R.id.confirm).performClick();
        assertFalse(warning.isShowing());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_geo));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.geo_turn_on), ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.confirm).performClick();
        await(() -> server.get("family/" + device + "/geo").asInt() == 1);
        assertEquals(1, InterfacePrefs.getInstance(activity).getFamilyGeo(device));

        close();
        open();
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewPositionReachesTheList() throws Exception {
        RainbowServer server = signIn(position("a", 2) + ", " + position("b", 3));
        GeoActivity activity = open();
        await(() -> keys(activity).equals("a b"));

        server.put("positionfamily/" + device + "/new", TestParent.json("{" + position("new", 0.5) + "}").get("new"));
        server.changed("positionfamily/" + device + "/new");
        await(() -> keys(activity).equals("new a b"));
        assertEquals("1", ((GeoItem) ((ListView) activity.findViewById(R.id.geoListView)).getAdapter().getItem(0)).getIp());
    }
}
