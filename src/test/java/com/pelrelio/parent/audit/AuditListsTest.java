package com.pelrelio.parent.audit;

import static app.database.TestServer.await;
import static com.pelrelio.parent.audit.AuditParent.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import app.dialogs.BlockedUrlStore;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelrelio.parent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import rainbowdb.RainbowServer;

/** The three history lists: entries shown, opened, blocked or allowed, deleted. */
@RunWith(RobolectricTestRunner.class)
public class AuditListsTest {

    private static ListView open(Class<? extends Activity> screen, int listId, int count) throws Exception {
        ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(listId);
        await(() -> list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    private static String url(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.historyUrl)).getText().toString();
    }

    /** Long-presses a row and picks the item of its context menu with this title. */
    private static void tap(ListView list, int row, int title) {
        shadowOf(list).populateItems();
        list.getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).populateItems();
        String wanted = list.getContext().getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(wanted)) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        fail(wanted + " is not offered");
    }

    /** Asks the screen to sync, as its refresh item does, until the list holds count entries. */
    private static void refreshUntil(ListView list, int count) throws Exception {
        await(() -> {
            ((Activity) list.getContext()).onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
            return list.getAdapter().getCount() == count;
        });
    }

    private static String viewed(ListView list) {
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static List<String> texts(JsonNode node) {
        List<String> list = new ArrayList<>();
        node.elements().forEachRemaining(item -> list.add(item.asText()));
        return list;
    }

    /** Waits until a rule list (0 shared, 1 locked) is in the tree and in the store that the next tap reads. */
    private static void awaitRules(RainbowServer server, String device, int list, String... expected) throws Exception {
        String path = "family/" + device + "/categories/0/" + (list == 0 ? "shared" : "locked");
        await(() -> texts(server.get(path)).equals(List.of(expected))
                && new BlockedUrlStore(RuntimeEnvironment.getApplication(), device, list).getItems().equals(List.of(expected)));
    }

    @Test
    public void lastBlocksAreListedOpenedBlockedAndDeleted() throws Exception {
        RainbowServer server = AuditParent.signIn("auditBlocks", 128);
        server.put("navfamily/auditBlocks/k1", entry(2, "www.games.example.com/play", "games", 5));
        server.put("navfamily/auditBlocks/k2", entry(3, "bad.org", "bad", 6));
        server.put("navfamily/auditBlocks/k3", entry(0, "seen.org", "", 7));
        ListView list = open(LastBlocksActivity.class, R.id.lastBlocksList, 2);
        assertEquals("www.games.example.com/play", url(list, 0));

        tap(list, 0, R.string.ctx_open);
        assertEquals("http://www.games.example.com/play", viewed(list));

        tap(list, 1, R.string.ctx_block);
        awaitRules(server, "auditBlocks", 0, "bad.org");
        shadowOf(list).performItemClick(0);
        ListView parts = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(parts).populateItems();
        shadowOf(parts).performItemClick(parts.getAdapter().getCount() - 1);
        awaitRules(server, "auditBlocks", 0, "bad.org", "example.com");

        tap(list, 0, R.string.delete_title);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        await(() -> server.get("navfamily/auditBlocks/k1").isNull() && list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals("bad.org", url(list, 0));
    }

    @Test
    public void lastNavigationsAreListedOpenedBlockedUnblockedAndDeleted() throws Exception {
        RainbowServer server = AuditParent.signIn("auditNav", 128);
        server.put("eventfamily/auditNav/n1", entry(0, "https://news.example.com/today", "", 5));
        server.put("eventfamily/auditNav/n2", entry(0, "maths.example.com", "", 6));
        ListView list = open(LastNavigationsActivity.class, R.id.lastNavigationsList, 2);

        tap(list, 0, R.string.menu_item6);
        assertEquals("https://news.example.com/today", viewed(list));

        tap(list, 0, R.string.menu_item_4);
        awaitRules(server, "auditNav", 1, "https://news.example.com/today");
        tap(list, 1, R.string.menu_item_5);
        awaitRules(server, "auditNav", 0, "maths.example.com");

        // A sync brings a newer entry while the question is open: the entry asked about is the one deleted.
        tap(list, 1, R.string.menu_item_delete_selected);
        Dialog question = ShadowDialog.getLatestDialog();
        server.put("eventfamily/auditNav/n0", entry(0, "new.example.com", "", 1));
        refreshUntil(list, 3);
        question.findViewById(R.id.btnOk).performClick();
        await(() -> server.get("eventfamily/auditNav/n2").isNull() && list.getAdapter().getCount() == 2);
        assertFalse(server.get("eventfamily/auditNav/n1").isNull());
    }

    @Test
    public void lastVideosAreListedOpenedBlockedAllowedAndDeleted() throws Exception {
        RainbowServer server = AuditParent.signIn("auditVideos", 128);
        server.put("searchfamily/auditVideos/v1", entry(11, "youtube.com/watch?v=a", "", 5));
        server.put("searchfamily/auditVideos/v2", entry(11, "youtube.com/watch?v=b", "", 6));
        ListView list = open(LastVideosActivity.class, R.id.last_videos_list, 2);

        tap(list, 1, R.string.ctx_open);
        assertEquals("http://youtube.com/watch?v=b", viewed(list));

        tap(list, 0, R.string.ctx_block);
        awaitRules(server, "auditVideos", 0, "youtube.com/watch?v=a");
        tap(list, 1, R.string.perms_4);
        awaitRules(server, "auditVideos", 1, "youtube.com/watch?v=b");

        tap(list, 1, R.string.delete_title);
        Dialog question = ShadowDialog.getLatestDialog();
        server.put("searchfamily/auditVideos/v0", entry(11, "youtube.com/watch?v=c", "", 1));
        refreshUntil(list, 3);
        question.findViewById(R.id.delete_button_accept).performClick();
        await(() -> server.get("searchfamily/auditVideos/v2").isNull() && list.getAdapter().getCount() == 2);
        assertFalse(server.get("searchfamily/auditVideos/v1").isNull());
    }

    @Test
    public void aRepeatedOrSpacedAddressIsNotSentAgain() throws Exception {
        RainbowServer server = AuditParent.signIn("auditRepeat", 128);
        server.put("eventfamily/auditRepeat/n1", entry(0, "a.com", "", 5));
        server.put("eventfamily/auditRepeat/n2", entry(0, "bad site.com", "", 6));
        server.put("eventfamily/auditRepeat/n3", entry(0, "c.com", "", 7));
        ListView list = open(LastNavigationsActivity.class, R.id.lastNavigationsList, 3);
        tap(list, 0, R.string.menu_item_4);
        awaitRules(server, "auditRepeat", 1, "a.com");
        tap(list, 0, R.string.menu_item_4);
        tap(list, 1, R.string.menu_item_4);
        tap(list, 2, R.string.menu_item_4);
        awaitRules(server, "auditRepeat", 1, "a.com", "c.com");
    }
}
