package com.pelrelio.parent.devices;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import app.database.TestParent;
import rainbowdb.RainbowServer;

/** The device list, started by Intent as the home menu will start it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

    private static Intent scan(SelectDeviceActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        ShadowDialog.getLatestDialog().findViewById(R.id.linkcode).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    @Test
    public void listsTheDevicesLinksAScannedOneAndSelectsATappedOne() throws Exception {
        String email = "devices-select@example.com", serial = "cdevicesselect" + "0".repeat(17) + "2";
        RainbowServer server = TestParent.signInWithDevice(email, "devsel1", "Kid", 0);
        server.put("devices/" + serial, TestParent.json("{'secbase': 'devsel2s', 'givenname': 'Phone'}"));
        ActivityController<SelectDeviceActivity> controller = Robolectric.buildActivity(SelectDeviceActivity.class).setup();
        SelectDeviceActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lvDevices);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("Kid", ((TextView) list.getChildAt(0).findViewById(R.id.txtViewOpt)).getText().toString());

        // A code that is no device code is left alone, even where the server knows such a device.
        server.put("devices/cdevsel3", TestParent.json("{'secbase': 'devsel3s'}"));
        shadowOf(activity).receiveResult(scan(activity), Activity.RESULT_OK, new Intent().putExtra("codeqr", "cdevsel3"));

        // A device code that the server refuses as invalid: the progress dialog goes away.
        RainbowServer.Function link = server.functions.get("devicelink");
        AtomicBoolean refused = new AtomicBoolean();
        server.functions.put("devicelink", (on, body, user) -> {
            try {
                return link.call(on, body, user);
            } finally {
                refused.set(true);
            }
        });
        shadowOf(activity).receiveResult(scan(activity), Activity.RESULT_OK,
                new Intent().putExtra("codeqr", "cdevicesselect" + "0".repeat(17) + "9"));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return refused.get() && ShadowDialog.getShownDialogs().stream()
                    .noneMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.statusTxtView) != null);
        });
        server.functions.put("devicelink", link);

        shadowOf(activity).receiveResult(scan(activity), Activity.RESULT_OK, new Intent().putExtra("codeqr", serial));
        // The screen looks for the linked device once a second.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return serial.equals(DeviceRepository.SELECTED);
        });
        assertTrue(server.get("dp/" + email + "/de/cdevsel3").isNull());
        assertTrue(server.get("dp/" + email + "/de/" + serial).asBoolean());

        shadowOf(list).performItemClick(0);
        assertEquals("devsel1", DeviceRepository.SELECTED);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
