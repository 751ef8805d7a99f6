package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.attrs.InterfacePrefs;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogsTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void menuDialogReturnsThePickedItemAndKeepsItsTitleRowInert() {
        ArrayList<DialogMenu.MenuItem2> menu = new ArrayList<>();
        menu.add(new DialogMenu.MenuItem2(-1, false, "Devices"));
        menu.add(new DialogMenu.MenuItem2(1, true, "Tablet", "dev1"));
        menu.add(new DialogMenu.MenuItem2(2, true, "Phone", "dev2"));
        StringBuilder picked = new StringBuilder();
        new DialogMenu(activity).show(menu, (id, tag) -> picked.append(id).append(tag));

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals("Phone", ((TextView) list.getChildAt(2).findViewById(R.id.row_text)).getText().toString());
        assertFalse(list.getChildAt(0).isEnabled());
        shadowOf(list).performItemClick(0);
        assertTrue(dialog.isShowing());
        shadowOf(list).performItemClick(2);
        assertEquals("2dev2", picked.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutPromptShowsTheLockedMessageAndResetsTheAccount() {
        InterfacePrefs prefs = InterfacePrefs.getInstance(activity);
        prefs.setAccountName("parent@example.com");
        DialogUtils.showLogoutPrompt(activity, null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.phonelocked),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("", prefs.getAccountName());
        assertTrue(prefs.isInicioPhoneKid());
    }

    @Test
    public void helpPanelShowsItsStepOverTheScreenAndATapEndsTheTour() {
        int[] completed = {0};
        // A framework array stands in for a screen's steps: target "Home" (optional), title, message.
        PanelView panel = DialogUtils.attachPanel(activity, 64, android.R.array.emailAddressTypes, p -> completed[0]++);
        assertNotNull(panel.getParent());
        assertEquals("Work", ((TextView) panel.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Other", ((TextView) panel.findViewById(R.id.txtSubtitle)).getText().toString());

        panel.performClick();
        assertEquals(1, completed[0]);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(panel.isDismissed());
    }
}
