package com.pelrelio.parent.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pelrelio.parent.R;
import com.pelrelio.sync.AuthSyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static app.database.TestServer.await;

/** The reports hub and the plan that the report screens sit behind. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisActivityTest {

    @Test
    public void theHubOpensEachOfTheSixReports() throws Exception {
        AuditParent.signIn("auditHub", 128);
        AnalysisActivity hub = Robolectric.buildActivity(AnalysisActivity.class).setup().get();
        assertFalse(hub.isFinishing());
        ListView list = hub.findViewById(R.id.analysisList);
        shadowOf(list).populateItems();
        Class<?>[] screens = {AnalysisBlockedSites.class, AnalysisBlockedTerms.class, AnalysisYT.class,
                LastBlocksActivity.class, LastNavigationsActivity.class, LastVideosActivity.class};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void withoutTheReportsPlanTheHubAndEachReportClose() throws Exception {
        AuditParent.signIn("auditNoPlan", 1);
        Class<?>[] screens = {AnalysisActivity.class, AnalysisBlockedSites.class, AnalysisBlockedTerms.class,
                AnalysisYT.class, LastBlocksActivity.class, LastNavigationsActivity.class, LastVideosActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void signedOutTheHubCloses() throws Exception {
        AuditParent.signIn("auditOut", 128);
        AuthSyncManager.refreshClient();
        await(() -> !AuthSyncManager.hasSession());
        assertTrue(Robolectric.buildActivity(AnalysisActivity.class).setup().get().isFinishing());
    }
}
