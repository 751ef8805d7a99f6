package com.pelrelio.parent.settings;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

import app.attrs.InterfacePrefs;
import app.common.ByteCipher;
import app.dialogs.BlockedUrlStore;
import app.database.TestParent;
import app.database.TestServer;
import rainbowdb.RainbowServer;

/**
 * The device settings screen against the stand-in server: a signed-in parent whose selected
 * device shows the device rows (kindhome 1), as the home menu would open it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    // The rows in the order the screen builds them for such a device.
    private static final int CODE = 0, RESET = 1, EXPORT = 2, IMPORT = 3, ADD = 4, UNLINK = 5;
    private static final String DOCS = "settings.test.documents";

    private final InterfacePrefs prefs = InterfacePrefs.getInstance(RuntimeEnvironment.getApplication());
    private RainbowServer server;
    private ActivityController<DeviceSettingsActivity> controller;
    private ActivityController<Main2Activity> home;
    private DeviceSettingsActivity activity;

    /** The documents the parent picks: files of the cache directory, named by the Uri's last segment. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }
    }

    private ListView open(String email, String device) throws Exception {
        server = TestParent.signInWithDevice(email, device, "Kid", 0);
        server.put("devices/" + device + "/kindhome", TestParent.json("1"));
        server.changed("devices/" + device);
        prefs.setAccountName(email);
        prefs.setPin(TestParent.PIN);
        await(() -> prefs.getDevicesKindHome(device) == 1);
        return open();
    }

    /** Opens the screen again for the device already selected. */
    private ListView open() {
        controller = Robolectric.buildActivity(DeviceSettingsActivity.class).setup();
        activity = controller.get();
        ListView list = activity.findViewById(R.id.listViewSimple);
        shadowOf(list).populateItems();
        assertEquals(6, list.getCount());
        return list;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void enterPin(String pin) {
        ((EditText) dialog().findViewById(R.id.pinCodeEditText)).setText(pin);
        dialog().findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void deviceCodeIsSetThenRemovedOnTheServer() throws Exception {
        ListView list = open("settings-code@example.com", "setcode1");
        assertEquals(activity.getString(R.string.advanced_unlink),
                ((TextView) list.getChildAt(CODE).findViewById(R.id.optionText)).getText().toString());
        shadowOf(list).performItemClick(CODE);
        ((EditText) dialog().findViewById(R.id.nameTb)).setText("5678");
        dialog().findViewById(R.id.confirm).performClick();
        await(() -> server.get("family/setcode1/pin").asText().equals("5678"));
        await(() -> prefs.getFamilyPin("setcode1").equals("5678"));

        shadowOf(list).performItemClick(CODE);
        assertEquals("5678", ((EditText) dialog().findViewById(R.id.nameTb)).getText().toString());
        dialog().findViewById(R.id.clearBtn).performClick();
        await(() -> server.get("family/setcode1/pin").isNull());
    }

    @Test
    public void resetDeletesTheChosenHistoryAndLocationsOnlyAfterThePin() throws Exception {
        RainbowServer tree = TestServer.start();
        for (String node : new String[]{"navfamily", "eventfamily", "searchfamily", "positionfamily"}) {
            tree.put(node + "/setres1", TestParent.json("{'k1': {'url': 'a.com'}}"));
        }
        ListView list = open("settings-reset@example.com", "setres1");
        prefs.setArrayGeo("setres1", "[{'latitud': 40.4}]");
        shadowOf(list).performItemClick(RESET);
        assertFalse(dialog().findViewById(R.id.confirm).isEnabled());
        dialog().findViewById(R.id.checkResetHistory).performClick();
        dialog().findViewById(R.id.confirm).performClick();
        enterPin("0000");
        assertEquals(activity.getString(R.string.pin_dont_match), ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(RESET);
        dialog().findViewById(R.id.checkResetHistory).performClick();
        dialog().findViewById(R.id.checkResetGeo).performClick();
        dialog().findViewById(R.id.confirm).performClick();
        enterPin(TestParent.PIN);
        assertEquals(activity.getString(R.string.setting_applyfilters_message),
                ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        assertFalse(server.get("navfamily/setres1").isNull());
        assertFalse(prefs.getArrayGeo("setres1").isEmpty());
        dialog().findViewById(R.id.confirm).performClick();
        await(() -> server.get("navfamily/setres1").isNull() && server.get("eventfamily/setres1").isNull()
                && server.get("searchfamily/setres1").isNull() && server.get("positionfamily/setres1").isNull());
        assertEquals("", prefs.getArrayGeo("setres1"));
    }

    @Test
    public void exportedFileImportsBackAndOtherFilesAreRefused() throws Exception {
        TestServer.start().put("family/setfile1", TestParent.json("{'filterkind': 1, 'bl': ['a.com'], 'categories': {'0': {'shared': ['s.com']}}}"));
        ListView list = open("settings-file@example.com", "setfile1");
        Robolectric.setupContentProvider(Documents.class, DOCS);
        // The screen has read the device's family: its lists are applied (filterkind 1).
        await(() -> prefs.getFilterKind("setfile1") == 1 && new BlockedUrlStore(activity, "setfile1", 4).contains("a.com"));

        Uri file = export(list, "backup");
        String json = ByteCipher.decryptFromHex("FILE_KEY_PLACEHOLDER".getBytes(), new String(Files.readAllBytes(Documents.file(file).toPath())));
        assertTrue(json, json.contains("a.com") && json.contains("s.com"));

        server.put("family/setfile1/bl", null);
        server.put("family/setfile1/categories", null);
        server.changed("family/setfile1");
        shadowOf(list).performItemClick(IMPORT);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + DOCS + "/notes.txt")));
        assertEquals(activity.getString(R.string.import_fail), ((TextView) dialog().findViewById(R.id.message)).getText().toString());

        importFile(list, file);
        await(() -> server.get("family/setfile1/bl/0").asText().equals("a.com"));
        assertEquals("s.com", server.get("family/setfile1/categories/0/shared/0").asText());
    }

    @Test
    public void openedAgainUnderTheHomeMenuTheScreenExportsTheServersListsAndTheImportKeepsThem() throws Exception {
        String family = "{'filterkind': 1, 'bl': {'0': 'aggressive', '1': 'drugs'}, 'categories': {'0': {'shared': {'0': 'kids.example.org'}, "
                + "'locked': {'0': 'games.example.com', '1': 'chat.example.com'}, 'words': {'0': 'casino'}, 'wordsplus': {'0': 'science'}}}}";
        TestServer.start().put("family/setlist1", TestParent.json(family));
        open("settings-lists@example.com", "setlist1");
        controller.pause().stop().destroy();
        // The home menu watches the device's family while the screen is opened, left and opened again.
        home = Robolectric.buildActivity(Main2Activity.class,
                new Intent(activity, Main2Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup();
        await(() -> new BlockedUrlStore(activity, "setlist1", 1).contains("chat.example.com"));
        open();
        controller.pause().stop().destroy();
        home.pause().resume();
        ListView list = open();
        Robolectric.setupContentProvider(Documents.class, DOCS);

        Uri file = export(list, "lists");
        String json = ByteCipher.decryptFromHex("FILE_KEY_PLACEHOLDER".getBytes(), new String(Files.readAllBytes(Documents.file(file).toPath())));
        assertTrue(json, json.contains("\"bl\":[\"aggressive\",\"drugs\"]") && json.contains("\"shared\":[\"kids.example.org\"]")
                && json.contains("\"locked\":[\"games.example.com\",\"chat.example.com\"]") && json.contains("\"wordlist\":[\"casino\"]")
                && json.contains("\"urllist\":[\"science\"]"));
        importFile(list, file);
        assertEquals(TestParent.json(family).get("bl"), server.get("family/setlist1/bl"));
        assertEquals(TestParent.json(family).get("categories"), server.get("family/setlist1/categories"));
    }

    /** Exports the device's settings to the document of that name and returns it. */
    private Uri export(ListView list, String name) throws Exception {
        shadowOf(list).performItemClick(EXPORT);
        await(() -> dialog() != null && dialog().findViewById(R.id.nameTb) != null && dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.nameTb)).setText(name);
        dialog().findViewById(R.id.confirm).performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(name + ".esc", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri file = Uri.parse("content://" + DOCS + "/" + name + ".esc");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        return file;
    }

    /** Imports the document and waits until the screen says the settings were applied. */
    private void importFile(ListView list, Uri file) throws Exception {
        // The file is read as the picker's stream: closing a ParcelFileDescriptor fails on this
        // JDK without --add-opens java.base/java.io, which is also why the export's own close
        // (after the file is written) ends its job before the "saved" dialog here.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(file, () -> {
            try {
                return new FileInputStream(Documents.file(file));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(list).performItemClick(IMPORT);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        await(() -> activity.getString(R.string.settings_file_reset).equals(
                ((TextView) dialog().findViewById(R.id.message)).getText().toString()));
    }

    @Test
    public void scannedDeviceIsLinkedAndSelectedAndAnInvalidCodeIsIgnored() throws Exception {
        String serial = "csettingsadd" + "0".repeat(19) + "1";
        ListView list = open("settings-add@example.com", "setadd1");
        server.put("devices/" + serial, TestParent.json("{'secbase': 'setadd2s', 'givenname': 'Phone'}"));

        shadowOf(list).performItemClick(ADD);
        Dialog prompt = dialog();
        prompt.findViewById(R.id.confirm).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A code that is no device code is left alone: no progress, no request.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codeqr", "csetadd3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(prompt, dialog());

        shadowOf(list).performItemClick(ADD);
        dialog().findViewById(R.id.confirm).performClick();
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codeqr", serial));
        // The screen looks for the linked device once a second.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return serial.equals(DeviceRepository.SELECTED);
        });
        assertTrue(server.get("dp/settings-add@example.com/de/" + serial).asBoolean());
        await(() -> server.get("family/" + serial + "/age").asInt() == 2);
    }

    @Test
    public void unlinkNeedsThePinAndRemovesTheDeviceAndItsDataFromTheAccount() throws Exception {
        TestServer.start().put("navfamily/setunl1", TestParent.json("{'k1': {'url': 'a.com'}}"));
        ListView list = open("settings-unlink@example.com", "setunl1");
        server.put("family/setunl1", TestParent.json("{'bl': ['a.com']}"));
        shadowOf(list).performItemClick(UNLINK);
        enterPin("0000");
        assertEquals(activity.getString(R.string.pin_dont_match), ShadowToast.getTextOfLatestToast());
        assertTrue(server.get("dp/settings-unlink@example.com/de/setunl1").asBoolean());

        shadowOf(list).performItemClick(UNLINK);
        enterPin(TestParent.PIN);
        // The only device: its data can go too.
        assertTrue(dialog().findViewById(R.id.checkDelete).isShown());
        dialog().findViewById(R.id.checkDelete).performClick();
        dialog().findViewById(R.id.confirm).performClick();
        await(() -> server.get("dp/settings-unlink@example.com/de/setunl1").isNull());
        assertTrue(prefs.isUnlinkFromApp("setunl1"));
        await(() -> server.get("family/setunl1").isNull() && server.get("navfamily/setunl1").isNull());
    }
}
