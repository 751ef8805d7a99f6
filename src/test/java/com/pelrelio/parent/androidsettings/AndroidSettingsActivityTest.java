package com.pelrelio.parent.androidsettings;

import static app.database.TestParent.json;
import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.SyncListener;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.attrs.InterfacePrefs;
import app.database.TestParent;
import rainbowdb.RainbowServer;

/** The Android settings screen against the stand-in server, opened as the home menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSettingsActivityTest {
    private String device;
    private final Context context = RuntimeEnvironment.getApplication();
    private RainbowServer server;
    private ActivityController<AndroidSettingsActivity> screen;

    /**
     * A parent with the device on a plan that has these settings (dv 1), the parent's options kps
     * and the device's own ks; the device offers the camera, micro and settings rows.
     */
    private AndroidSettingsActivity open(String device, String kps, String ks, String schedule) throws Exception {
        this.device = device;
        server = TestParent.signInWithDevice(device + "@example.com", device, "Kid", 1);
        server.put("devices/" + device + "/kindhome", json("1"));
        server.put("settings/" + device + "s/tgs", json("{'camera': 1, 'micro': 1, 'settings': 1, 'addapps': 0}"));
        server.put("family/" + device, json("{'kps': '" + kps + "'" + schedule + "}"));
        server.put("states/" + device, json("{'on': true, 'dv': 1, 'ks': '" + ks + "'}"));
        server.changed("devices/" + device, "settings/" + device + "s", "family/" + device, "states/" + device);
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        await(() -> prefs.getDevicesKindHome(device) == 1 && prefs.getFamilyAndSettingsPerms(device + "s").contains("\"addApps\":0"));
        // The family node as the home menu's FamilySync registration leaves it in the preferences.
        SyncListener home = TestParent.record(SyncListener.class, new ArrayList<>());
        FamilySync.register(context, device, home, home);
        await(() -> prefs.getFamilyAndSettingsParent(device).equals(kps) && prefs.getFamilyAndSettingsTic(device).equals(ks));
        FamilySync.unregister(home, home);
        screen = Robolectric.buildActivity(AndroidSettingsActivity.class).setup();
        return screen.get();
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    private static GridView grid(AndroidSettingsActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static int level(AndroidSettingsActivity activity, int gridId, int cell) {
        return ((SettingsElement) grid(activity, gridId).getAdapter().getItem(cell)).getLevel();
    }

    private void click(AndroidSettingsActivity activity, int gridId, int cell) {
        GridView grid = grid(activity, gridId);
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
    }

    private void awaitKps(String kps) throws InterruptedException {
        await(() -> kps.equals(server.get("family/" + device + "/kps").asText()));
    }

    @Test
    public void rowsShowTheOptionsAndCellsAndBulkActionsWriteTheParentsString() throws Exception {
        AndroidSettingsActivity activity = open("perms-as-1", "1...", ".0..", "");
        assertFalse(activity.isFinishing());
        // Row one: the parent set it on; row two: the device has it off; row four is not offered.
        assertEquals(context.getString(R.string.as_camera_on), ((TextView) activity.findViewById(R.id.buttonroneR1)).getText().toString());
        assertEquals(context.getString(R.string.as_micro_device_off), ((TextView) activity.findViewById(R.id.buttonrtwoR1)).getText().toString());
        assertEquals(1, level(activity, R.id.switchesR1, 0));
        assertEquals(2, level(activity, R.id.switchesR2, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.row4).getVisibility());

        // Row two's first cell sets its option on, beside the parent's own.
        click(activity, R.id.switchesR2, 0);
        awaitKps("11..");
        await(() -> level(activity, R.id.switchesR2, 0) == 1);

        // The bulk actions: everything off, then everything left to the device.
        activity.findViewById(R.id.show_more).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_min).getVisibility());
        activity.findViewById(R.id.show_min).performClick();
        awaitKps("0000");
        activity.findViewById(R.id.show_more).performClick();
        activity.findViewById(R.id.show_multi).performClick();
        awaitKps("....");
    }

    @Test
    public void aPlannerSlotInForceOnlyWarns() throws Exception {
        StringBuilder schedule = new StringBuilder(", 'sc': {");
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < 24; hour++) {
                schedule.append(day + hour > 0 ? ", " : "").append(String.format("'pe_%d_%02d': '0...'", day, hour));
            }
        }
        AndroidSettingsActivity activity = open("perms-as-2", "1...", "....", schedule.append('}').toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageHolder).getVisibility());
        assertEquals(context.getString(R.string.planner_in_force), ((TextView) activity.findViewById(R.id.settingsWarning)).getText().toString());

        click(activity, R.id.switchesR1, 1);
        activity.findViewById(R.id.show_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.planner_in_force), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.show_min).getVisibility());
        assertEquals("1...", server.get("family/" + device + "/kps").asText());
    }
}
