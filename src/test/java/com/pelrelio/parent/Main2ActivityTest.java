package com.pelrelio.parent;

import static app.database.TestParent.json;
import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.parent.androidsettings.AndroidSettingsActivity;
import com.pelrelio.parent.apps.AppsActivity;
import com.pelrelio.parent.audit.AnalysisActivity;
import com.pelrelio.parent.devices.SelectDeviceActivity;
import com.pelrelio.parent.geo.GeoActivity;
import com.pelrelio.parent.internetperms.InternetPermsActivity;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.parent.settings.SettingsActivity;
import com.pelrelio.sync.CloudFunctions;
import com.pelrelio.sync.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.attrs.InterfacePrefs;
import app.database.TestParent;
import rainbowdb.RainbowServer;

/** The home menu of the selected device, opened as the wizard opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MainOption) list.getAdapter().getItem(i)).getNombre());
        }
        return names;
    }

    private static List<String> names(Activity activity, int... ids) {
        List<String> names = new ArrayList<>();
        for (int id : ids) {
            names.add(activity.getString(id));
        }
        return names;
    }

    private static void awaitRows(ListView list, List<String> expected) throws Exception {
        await(() -> {
            tick(100);
            return rows(list).equals(expected);
        });
    }

    @Test
    public void rowsFollowThePlanAndOpenTheirScreensTheToggleWritesUlonAndTheTitleSwitchesDevices() throws Exception {
        String device = "mainhome1", other = "mainhome2";
        Context context = RuntimeEnvironment.getApplication();
        RainbowServer server = TestParent.signInWithDevice("main-home@example.com", device, "Kid", 1);
        server.put("devices/" + device + "/kindhome", json("1"));
        server.put("settings/" + device + "s/tgs", json("{'camera': 1}"));
        server.changed("devices/" + device, "settings/" + device + "s");
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        await(() -> prefs.getDevicesKindHome(device) == 1 && prefs.getFamilyAndSettingsPerms(device + "s").contains("\"camera\":1"));
        Intent intent = new Intent(context, Main2Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class, intent).setup();
        Main2Activity home = controller.get();
        ListView list = home.findViewById(R.id.mainList);

        // Plan 1 has the apps and Android settings, not the internet and reports rows.
        awaitRows(list, names(home, R.string.qml, R.string.max_apps, R.string.android, R.string.schedules, R.string.call_important, R.string.settings));
        // A plan with them all: the rows arrive with the states.
        server.put("states/" + device + "/dv", json("4294967297"));
        server.changed("states/" + device);
        List<String> all = names(home, R.string.qml, R.string.chart, R.string.max_apps, R.string.android, R.string.schedules,
                R.string.reports, R.string.call_important, R.string.settings);
        awaitRows(list, all);

        // Each row opens its screen.
        Class<?>[] screens = {PleaseListenActivity.class, InternetPermsActivity.class, AppsActivity.class, AndroidSettingsActivity.class,
                PlannerActivity.class, AnalysisActivity.class, GeoActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
            assertFalse(screens[i].getSimpleName(), screen.get().isFinishing());
            screen.pause().stop().destroy();
            controller.pause().resume();
        }

        // The device's home kind changes under devices/, which the menu reads when it is pulled.
        server.put("devices/" + device + "/kindhome", json("0"));
        server.changed("devices/" + device);
        await(() -> prefs.getDevicesKindHome(device) == 0);
        assertEquals(all, rows(list));
        home.onRefresh();
        assertEquals(names(home, R.string.settings), rows(list));
        assertEquals(home.getString(R.string.pending_sync), ((TextView) home.findViewById(R.id.tnb)).getText().toString());
        server.put("devices/" + device + "/kindhome", json("1"));
        server.changed("devices/" + device);
        await(() -> prefs.getDevicesKindHome(device) == 1);
        // Without its settings section the device is not synced: the menu shows no rows, not the old ones.
        server.put("devices/" + device + "/secbase", null);
        server.changed("devices/" + device);
        await(() -> prefs.getDevicesSection(device).isEmpty());
        home.onRefresh();
        tick(100);
        assertEquals(0, list.getChildCount());
        server.put("devices/" + device + "/secbase", json("'" + device + "s'"));
        server.changed("devices/" + device);
        await(() -> prefs.getDevicesSection(device).equals(device + "s"));

        // On a device whose filter is on, the first row lifts the restrictions for today, and puts them back.
        server.put("family/" + device + "/fk", json("3"));
        server.changed("family/" + device);
        List<String> toggle = new ArrayList<>(all);
        toggle.add(0, home.getString(R.string.frestricted_on_msg));
        awaitRows(list, toggle);
        shadowOf(list).performItemClick(0);
        await(() -> server.get("family/" + device + "/ulon").asLong() > 0);
        await(() -> {
            tick(100);
            return rows(list).get(0).equals(home.getString(R.string.frestricted_off_msg));
        });
        controller.pause().resume();
        shadowOf(list).performItemClick(0);
        await(() -> server.get("family/" + device + "/ulon").asLong() == 0);

        // With a second device (plan 1), the title offers both, and the menu turns to the tapped one's at once.
        server.put("devices/" + other, json("{'secbase': '" + other + "s', 'givenname': 'Tab', 'kindhome': 1}"));
        server.put("settings/" + other + "s", json("{'fdays': 7, 'tgs': {'camera': 1}}"));
        server.put("states/" + other, json("{'on': true, 'dv': 1}"));
        CloudFunctions.linkDevice(context, other, TestParent.record(CloudFunctions.DeviceLinkCallback.class, new ArrayList<>()));
        // Linked, and its profile (the name the title shows) and settings read.
        await(() -> new DeviceRepository(context).getDevices().size() == 2 && "Tab".equals(prefs.getHijoDisplayName(other))
                && prefs.getFamilyAndSettingsPerms(other + "s").contains("\"camera\":1"));
        TextView title = home.getSupportActionBar().getCustomView().findViewById(R.id.toolbarRightAction);
        assertEquals("Kid", title.getText().toString());
        title.performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.deviceList);
        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(1);
        assertEquals(other, DeviceRepository.SELECTED);
        tick(100);
        assertEquals("Tab", title.getText().toString());
        awaitRows(list, names(home, R.string.qml, R.string.max_apps, R.string.android, R.string.schedules, R.string.call_important, R.string.settings));
        // The menu's devices item opens the device list.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_man));
        assertEquals(SelectDeviceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Back twice leaves, and the next start asks for the PIN.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(home.getString(R.string.pressagain), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        tick(200);
        assertTrue(home.isFinishing());
        assertTrue(prefs.isInicioPhoneKid());
        controller.pause().stop().destroy();
    }
}
