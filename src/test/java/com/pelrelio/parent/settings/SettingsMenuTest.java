package com.pelrelio.parent.settings;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.parent.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.attrs.InterfacePrefs;
import app.attrs.Md5Hasher;
import app.common.NetworkReceiver;
import app.database.TestParent;
import rainbowdb.RainbowServer;

/** The settings menu and My settings, opened as the home menu opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    private final InterfacePrefs prefs = InterfacePrefs.getInstance(RuntimeEnvironment.getApplication());
    private ActivityController<?> controller;

    /** A screen left open would go on hearing the sync layer in the next tests. */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static String text(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.optionText)).getText().toString();
    }

    @Test
    public void menuRowsOpenDeviceSettingsMySettingsHelpAndAbout() throws Exception {
        TestParent.signInWithDevice("settings-menu@example.com", "setmenu1", "Kid", 0);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = (SettingsActivity) controller.get();
        ListView list = activity.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        assertEquals(4, list.getCount());

        assertEquals(activity.getString(R.string.menu_device_settings), text(list, 0));
        shadowOf(list).performItemClick(0);
        assertEquals(DeviceSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.menu_my_settings, "Lugus"), text(list, 1));
        shadowOf(list).performItemClick(1);
        assertEquals(MySettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(2);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("support.example", help.getData().getHost());

        shadowOf(list).performItemClick(3);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.label_version) + ": 1.0", ((TextView) about.findViewById(R.id.dialog_header)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.copy_btn)).getText().toString().endsWith("?id=com.pelrelio.parent"));
        about.findViewById(R.id.privacy_link).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        String shown = ((TextView) privacy.findViewById(R.id.consent)).getText().toString();
        assertTrue(shown, shown.contains(activity.getString(R.string.privacy_bullet_fourth)));
        privacy.findViewById(R.id.continueBtn).performClick();
        assertFalse(privacy.isShowing());
        about.findViewById(R.id.legal_link).performClick();
        shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.consent)).getText().toString();
        assertTrue(shown, shown.contains(activity.getString(R.string.legal_second)));
    }

    /** The network as the app hears it: the active network's state, told to NetworkReceiver's listeners. */
    private static void online(boolean connected) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        NetworkReceiver.notifyConnectivity(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void eachSettingsScreenShowsTheOfflineLockWhileItIsShownAndNotAfterItCloses() throws Exception {
        TestParent.signInWithDevice("settings-offline@example.com", "setoff1", "Kid", 0);
        for (Class<? extends Activity> screen : List.of(SettingsActivity.class, MySettingsActivity.class, DeviceSettingsActivity.class)) {
            controller = Robolectric.buildActivity(screen).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            online(false);
            Dialog lock = ShadowDialog.getLatestDialog();
            assertTrue(screen.getSimpleName(), lock.isShowing() && lock.findViewById(R.id.message) != null);
            online(true);
            assertFalse(screen.getSimpleName(), lock.isShowing());

            online(false);
            controller.pause().stop().destroy();
            controller = null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
            online(true);
        }
    }

    private static void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pinCodeEditText)).setText(pin);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void pinChangesAfterTheOldPinAndTwoEqualNewOnes() throws Exception {
        String email = "settings-pin@example.com";
        RainbowServer server = TestParent.signInWithDevice(email, "setpin1", "Kid", 0);
        prefs.setAccountName(email);
        prefs.setPin(TestParent.PIN);
        controller = Robolectric.buildActivity(MySettingsActivity.class).setup();
        MySettingsActivity activity = (MySettingsActivity) controller.get();
        ListView list = activity.findViewById(R.id.listView_wf);
        shadowOf(list).populateItems();
        assertEquals(activity.getString(R.string.CONFIRMDIALOG_BTNCHANGEPIN), text(list, 0));

        shadowOf(list).performItemClick(0);
        enterPin("0000");
        assertEquals(activity.getString(R.string.pin_dont_match), ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        enterPin(TestParent.PIN);
        enterPin("4321");
        enterPin("4312");
        assertEquals(activity.getString(R.string.CONFIRM_DIALOG_FAILEDPINRESTORE), ShadowToast.getTextOfLatestToast());
        String password = Md5Hasher.md5KeyedHash(email, TestParent.PIN);
        assertEquals(password, server.users.path(email).path("passwd").asText());

        shadowOf(list).performItemClick(0);
        enterPin(TestParent.PIN);
        enterPin("4321");
        enterPin("4321");
        await(() -> prefs.getPin().equals("4321"));
        assertEquals(Md5Hasher.md5KeyedHash(email, "4321"), server.users.path(email).path("passwd").asText());
    }
}
