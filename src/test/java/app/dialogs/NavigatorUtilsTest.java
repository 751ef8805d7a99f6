package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;
import com.pelrelio.parent.internetperms.CategoriesItem;
import com.pelrelio.parent.internetperms.MarkersItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NavigatorUtilsTest {

    @Test
    public void defaultCategoriesAreTheFifteenKeysAndTheChosenOnesAreMarked() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<CategoriesItem> categories = NavigatorUtils.markSelectedCategories(
                NavigatorUtils.getDefaultCategories(activity), new ArrayList<>(Arrays.asList("porn", "warez")));
        StringBuilder keys = new StringBuilder();
        for (CategoriesItem item : categories) {
            keys.append(item.getKey()).append(item.getAccion() == 5 ? "* " : " ");
        }
        assertEquals("ads aggressive audio-video drugs gambling hacking mail porn* proxy violence redirector sex spyware suspect warez* ",
                keys.toString());
        assertEquals(activity.getString(R.string.category_drugs), categories.get(3).getName());
    }

    @Test
    public void blockUrlDialogHandsItsLinesToTheCallbackAndRefusesARepeatedOne() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BlockedUrlStore store = new BlockedUrlStore(activity, "dev1", 4);
        store.add("games.example");
        StringBuilder calls = new StringBuilder();
        CategoryActionCallback callback = new CategoryActionCallback() {
            @Override public void addEntries(Dialog dialog, String section, int action, BlockedUrlStore s, BlockedUrlStore s2, ArrayList<String> entries) {
                calls.append(section).append(' ').append(action).append(' ').append(entries).append(s == store);
            }
            @Override public void saveMarker(Activity a, String section, int action, int mode, MarkersItem marker) { }
            @Override public void applyCategories(String section, int action, BlockedUrlStore s, BlockedUrlStore s2, ArrayList<String> categories) { }
        };

        NavigatorUtils.showBlockUrlDialog(activity, "bl", store, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newlabel)).setText("Video.Example\n\nchat.example");
        dialog.findViewById(R.id.acceptbutton).performClick();
        assertEquals("bl 3 [video.example|chat.example]true", calls.toString());
        assertFalse(dialog.isShowing());

        NavigatorUtils.showBlockUrlDialog(activity, "bl", store, callback);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newlabel)).setText("games.example\n");
        dialog.findViewById(R.id.acceptbutton).performClick();
        assertEquals(activity.getString(R.string.repeated_category_warning), ShadowToast.getTextOfLatestToast());
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("bl 3 [video.example|chat.example]true", calls.toString());
    }
}
