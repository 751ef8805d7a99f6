package com.pelrelio.parent.internetperms;

import static app.database.TestParent.json;
import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.R;
import com.pelrelio.parent.UIElement;
import com.pelrelio.parent.settings.DeviceSettingsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.attrs.InterfacePrefs;
import app.database.TestParent;
import app.dialogs.BlockedUrlStore;
import app.markers.ui.MarkersListFragment;
import rainbowdb.RainbowServer;

/** The internet permissions screen against the stand-in server, opened as the home menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class InternetPermsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RainbowServer server;
    private String device;
    private ActivityController<InternetPermsActivity> screen;
    private ActivityController<Main2Activity> home;

    /** A parent with the device on a plan that has this screen (dv 128) and this family node. */
    private InternetPermsActivity open(String device, String family) throws Exception {
        signIn(device, family);
        return open();
    }

    private void signIn(String device, String family) throws Exception {
        this.device = device;
        server = TestParent.signInWithDevice(device + "@example.com", device, "Kid", 128);
        server.put("devices/" + device + "/kindhome", json("1"));
        server.put("family/" + device, json(family));
        server.changed("devices/" + device);
        await(() -> InterfacePrefs.getInstance(context).getDevicesKindHome(device) == 1);
    }

    private InternetPermsActivity open() throws Exception {
        screen = Robolectric.buildActivity(InternetPermsActivity.class).setup();
        InternetPermsActivity activity = screen.get();
        await(() -> modes(activity).getAdapter() != null && modes(activity).getAdapter().getCount() > 0);
        return activity;
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
    }

    private String family(String path) {
        return server.get("family/" + device + "/" + path).toString();
    }

    private static GridView modes(InternetPermsActivity activity) {
        return activity.findViewById(R.id.ipModes);
    }

    private static UIElement tile(InternetPermsActivity activity, int position) {
        return (UIElement) modes(activity).getAdapter().getItem(position);
    }

    private static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(InternetPermsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newlabel)).setText(text);
        dialog.findViewById(R.id.acceptbutton).performClick();
        return dialog;
    }

    @Test
    public void theTilesShowTheModeAndATapAppliesAnother() throws Exception {
        InternetPermsActivity activity = open("perms-ip-1", "{'filterkind': 0}");
        assertEquals(4, modes(activity).getAdapter().getCount());
        assertEquals(context.getString(R.string.ip_mode_balanced), text(activity, R.id.ipSummary));
        assertEquals(1, tile(activity, 1).getLevel());

        tap(modes(activity), 0);
        await(() -> family("filterkind").equals("2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await(() -> tile(activity, 0).getLevel() == 1 && modes(activity).isEnabled());
        assertEquals(context.getString(R.string.ip_mode_alternate), text(activity, R.id.ipSummary));
    }

    @Test
    public void theRestrictedModeWithoutSchoolSettingsOnlyTellsSo() throws Exception {
        InternetPermsActivity activity = open("perms-ip-2", "{'filterkind': 0}");
        tap(modes(activity), 2);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.ip_no_school_settings), ((TextView) notice.findViewById(R.id.message)).getText().toString());
        assertFalse(modes(activity).isEnabled());
        notice.findViewById(R.id.confirm).performClick();
        assertTrue(modes(activity).isEnabled());
        assertEquals("0", family("filterkind"));
    }

    @Test
    public void theSchoolFilterSwitchesOnAndOffInManualModeOnly() throws Exception {
        InternetPermsActivity activity = open("perms-ip-3", "{'filterkind': 3}");
        server.put("saveschool/perms-ip-3", json("{'schoolfilter': 'school-filter', 'basefilter': 'base'}"));
        assertEquals(context.getString(R.string.ip_school_off), text(activity, R.id.ipSchoolStatus));
        activity.findViewById(R.id.ipSchoolRow).performClick();
        await(() -> family("schoolfilter").equals("\"school-filter\""));
        await(() -> text(activity, R.id.ipSchoolStatus).equals(context.getString(R.string.ip_school_on)));
        activity.findViewById(R.id.ipSchoolRow).performClick();
        await(() -> family("schoolfilter").equals("\"\""));
        await(() -> text(activity, R.id.ipSchoolStatus).equals(context.getString(R.string.ip_school_off)));

        // Outside the manual mode the switch only says where it applies.
        server.put("family/perms-ip-3/filterkind", json("0"));
        server.changed("family/perms-ip-3");
        await(() -> tile(activity, 1).getLevel() == 1);
        activity.findViewById(R.id.ipSchoolRow).performClick();
        assertEquals(context.getString(R.string.ip_school_not_applicable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals("\"\"", family("schoolfilter"));
    }

    @Test
    public void theCategoryBlockListWritesTheTickedCategories() throws Exception {
        InternetPermsActivity activity = open("perms-ip-4", "{'filterkind': 0, 'bl': ['drugs']}");
        assertEquals(context.getString(R.string.ip_categories_on), text(activity, R.id.ipFilterStatus));
        activity.findViewById(R.id.ipCategoryRow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.categoriesList);
        assertTrue(((CategoriesItem) list.getAdapter().getItem(3)).getAccion() == 5);
        tap(list, 0);
        tap(list, 3);
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> family("bl").equals("{\"0\":\"ads\"}"));

        // Unticking the last one leaves the list empty, which is written as "none".
        activity.findViewById(R.id.ipCategoryRow).performClick();
        dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.categoriesList), 0);
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> family("bl").equals("{\"0\":\"none\"}"));
        await(() -> text(activity, R.id.ipFilterStatus).equals(context.getString(R.string.ip_categories_off)));
    }

    @Test
    public void aSiteIsAddedBookmarkedRenamedAndUnmarkedAndARepeatedOneRefused() throws Exception {
        InternetPermsActivity activity = open("perms-ip-5", "{'filterkind': 0}");
        MarkersListFragment tab = (MarkersListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View page = tab.requireView();
        ListView entries = page.findViewById(R.id.markersList);

        page.findViewById(R.id.markersAdd).performClick();
        type("kids.example");
        await(() -> family("categories/0/shared").equals("{\"0\":\"kids.example\"}") && entries.getCount() == 1);

        tap(entries, 0);
        type("Homework");
        await(() -> family("marked/0").equals("{\"url\":\"kids.example\",\"description\":\"Homework\"}"));
        await(() -> "kids.example (Homework)".equals(entries.getAdapter().getItem(0)));
        entries.getOnItemLongClickListener().onItemLongClick(entries, null, 0, 0);
        type("School work");
        await(() -> family("marked/0/description").equals("\"School work\""));
        tap(entries, 0);
        await(() -> family("marked").equals("null"));

        page.findViewById(R.id.markersAdd).performClick();
        Dialog dialog = type("kids.example");
        assertFalse(dialog.isShowing());
        assertEquals(1, entries.getCount());
        assertEquals("{\"0\":\"kids.example\"}", family("categories/0/shared"));
    }

    @Test
    public void afterDeviceSettingsUnderTheHomeMenuTheTabsListTheServersListsAndAnAddedSiteKeepsTheOldOnes() throws Exception {
        signIn("perms-ip-6", "{'filterkind': 0, 'bl': ['aggressive', 'drugs'], 'categories': {'0': {'shared': ['kids.example.org'], "
                + "'locked': ['games.example.com', 'chat.example.com'], 'words': ['casino'], 'wordsplus': ['science']}}}");
        home = Robolectric.buildActivity(Main2Activity.class,
                new Intent(context, Main2Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup();
        await(() -> new BlockedUrlStore(context, device, 1).contains("chat.example.com"));
        Robolectric.buildActivity(DeviceSettingsActivity.class).setup().pause().stop().destroy();
        home.pause().resume();

        InternetPermsActivity activity = open();
        assertEquals(context.getString(R.string.ip_categories_on), text(activity, R.id.ipFilterStatus));
        String[][] lists = {{"kids.example.org"}, {"games.example.com", "chat.example.com"}, {"casino"}, {"science"}};
        ViewPager pager = activity.findViewById(R.id.ipPager);
        for (int tab = 0; tab < 4; tab++) {
            pager.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
            ListView entries = activity.getSupportFragmentManager().getFragments().get(tab).requireView().findViewById(R.id.markersList);
            assertEquals(Arrays.asList(lists[tab]), labels(entries));
        }

        pager.setCurrentItem(1);
        activity.getSupportFragmentManager().getFragments().get(1).requireView().findViewById(R.id.markersAdd).performClick();
        type("new.example.com");
        await(() -> family("categories/0/locked").equals("{\"0\":\"games.example.com\",\"1\":\"chat.example.com\",\"2\":\"new.example.com\"}"));
    }

    private static List<Object> labels(ListView list) {
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i));
        }
        return labels;
    }
}
