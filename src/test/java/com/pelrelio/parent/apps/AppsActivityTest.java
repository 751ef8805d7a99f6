package com.pelrelio.parent.apps;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.parent.planner.PlannerParent;
import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.sync.FamilySync;

import app.attrs.InterfacePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import rainbowdb.RainbowServer;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    private static GridView openApps() throws Exception {
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewItems);
        await(() -> grid.getAdapter().getCount() == 2);
        shadowOf(grid).populateItems();
        return grid;
    }

    private static void waitOutTheDelay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Waits until the tree and then the app's copy of it (family/<device>/kpp) hold the rule. */
    private static void awaitKpp(RainbowServer server, String pattern) throws Exception {
        InterfacePrefs prefs = InterfacePrefs.getInstance(RuntimeEnvironment.getApplication());
        await(() -> server.get("family/apps1/kpp").asText("").matches(pattern) && prefs.getFamilyPackages("apps1").matches(pattern));
    }

    @Test
    public void theDevicesAppsAreListedAndEachRuleIsWrittenToKpp() throws Exception {
        RainbowServer server = PlannerParent.signIn("apps1", 1, "{'nickname': 'Kid'}");
        GridView grid = openApps();
        View root = grid.getRootView();
        assertEquals("Game", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Maps", ((TextView) grid.getChildAt(1)).getText().toString());

        grid.getChildAt(0).performClick();
        assertTrue(server.get("family/apps1/kpp").isNull());
        waitOutTheDelay();
        awaitKpp(server, "com.kid.game:1");

        root.findViewById(R.id.fab).performClick();
        root.findViewById(R.id.allow_all_activator).performClick();
        waitOutTheDelay();
        awaitKpp(server, "com.kid.(game|maps):1;com.kid.(game|maps):1");

        root.findViewById(R.id.fab).performClick();
        root.findViewById(R.id.block_all_activator).performClick();
        waitOutTheDelay();
        awaitKpp(server, "com.kid.(game|maps):0;com.kid.(game|maps):0");

        root.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.clear_all_activator).getVisibility());
        root.findViewById(R.id.clear_all_activator).performClick();
        waitOutTheDelay();
        awaitKpp(server, "");
    }

    @Test
    public void duringAPlannerSlotForAppsTheWaitMessageShowsAndTogglesAreRefused() throws Exception {
        String slot = FamilySync.apKey(PleaseListenActivity.getWeekdayIndex(), PleaseListenActivity.getCurrentHour());
        RainbowServer server = PlannerParent.signIn("apps2", 1, "{'sa': {'gs': 1}, 'sc': {'" + slot + "': 'com.kid.game:1'}}");
        GridView grid = openApps();
        View root = grid.getRootView();
        await(() -> root.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        String wait = grid.getContext().getString(R.string.msg_splus_wait_reload);
        assertEquals(wait, ((TextView) root.findViewById(R.id.textForEmpty)).getText().toString());

        grid.getChildAt(0).performClick();
        assertEquals(wait, ShadowToast.getTextOfLatestToast());
        waitOutTheDelay();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.get("family/apps2/kpp").isNull());
    }
}
