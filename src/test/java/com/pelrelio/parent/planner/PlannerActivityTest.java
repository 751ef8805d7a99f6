package com.pelrelio.parent.planner;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pelrelio.parent.R;
import com.pelrelio.sync.FBSyncStp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rainbowdb.RainbowServer;

@RunWith(RobolectricTestRunner.class)
public class PlannerActivityTest {

    private static ListView cell(PlannerActivity planner, int day, int hour) {
        LinearLayout rows = planner.findViewById(R.id.planner_rows);
        return (ListView) ((LinearLayout) rows.getChildAt(hour + 1)).getChildAt(day + 1);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static GridView grid(Dialog popup, int tab, int id) {
        ((TabLayout) popup.findViewById(R.id.tabs)).getTabAt(tab).select();
        GridView grid = popup.findViewById(id);
        shadowOf(grid).populateItems();
        return grid;
    }

    private static Dialog edit(PlannerActivity planner) {
        planner.findViewById(R.id.planner_edit).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkedHoursGetThePopupChoicesAndAClearedCellLosesItsKeys() throws Exception {
        // Plan bits 1 and 4G: the mode of use tab is open, and the apps and settings tabs shown.
        RainbowServer server = PlannerParent.signIn("plan1", 0x100000001L, "{'sc': {'li_2_10': '3'}}");
        PlannerActivity planner = Robolectric.buildActivity(PlannerActivity.class).setup().get();
        ListView stored = cell(planner, 2, 10);
        await(() -> stored.getAdapter().getCount() == 1 && FBSyncStp.getLocalizedTitle("com.kid.maps").equals("Maps"));
        shadowOf(stored).populateItems();
        assertEquals("School", ((TextView) stored.getChildAt(0)).getText().toString());

        tap(cell(planner, 0, 8));
        tap(cell(planner, 0, 9));
        Dialog popup = edit(planner);
        shadowOf(grid(popup, 0, R.id.listen_grid)).performItemClick(1);
        shadowOf(grid(popup, 1, R.id.mode_grid)).performItemClick(2);
        grid(popup, 2, R.id.apps_grid).getChildAt(0).performClick();
        shadowOf(grid(popup, 3, R.id.gridOne)).performItemClick(0);
        shadowOf(grid(popup, 3, R.id.gridThree)).performItemClick(1);
        popup.findViewById(R.id.close_button).performClick();
        await(() -> server.get("family/plan1/sc/li_0_09").asText().equals("1"));
        assertEquals("2", server.get("family/plan1/sc/mn_0_08").asText());
        assertEquals("com.kid.maps:1", server.get("family/plan1/sc/ap_0_08").asText());
        assertEquals("1.0.", server.get("family/plan1/sc/pe_0_09").asText());
        await(() -> cell(planner, 0, 8).getAdapter().getCount() == 4);

        tap(stored);
        popup = edit(planner);
        shadowOf(grid(popup, 0, R.id.listen_grid)).performItemClick(3);
        popup.findViewById(R.id.close_button).performClick();
        await(() -> server.get("family/plan1/sc/li_2_10").isNull());

        planner.findViewById(R.id.planner_switch).performClick();
        await(() -> server.get("family/plan1/sa/gs").asInt() == 1 && PlannerActivity.isCutoffPassed(planner));
    }

    @Test
    public void editWithNoHourCheckedOnlyAsksForOne() throws Exception {
        PlannerParent.signIn("plan2", 0, "{'nickname': 'Kid'}");
        PlannerActivity planner = Robolectric.buildActivity(PlannerActivity.class).setup().get();
        assertNull(edit(planner));
        assertEquals(planner.getString(R.string.planner_check_first), ShadowToast.getTextOfLatestToast());
    }
}
