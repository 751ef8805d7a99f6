package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StatusDialogsTest {

    private AppCompatActivity activity;
    private int refreshed;
    private final Refreshable host = () -> refreshed++;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineOverlayShowsAfterItsDelayStaysUntilTheLastDismissAndSendsBackToTheHost() {
        CountedDialog overlay = new CountedDialog(activity, host);
        overlay.show2();
        overlay.show2();
        assertNull(ShadowDialog.getLatestDialog());
        after(400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, refreshed);
        assertTrue(dialog.isShowing());
        overlay.dismiss(false);
        assertTrue(dialog.isShowing());
        overlay.dismiss(false);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogShowsItsTextAndCloses() {
        AdLoader loader = new AdLoader(activity, host);
        loader.show();
        after(400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.loading_ads), text(dialog, R.id.statusTxtView));
        loader.release(true);
        after(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void transferWaitTimesOutAfterFifteenSeconds() {
        int[] timeouts = {0};
        new TimeoutDialog(activity, host).show(() -> timeouts[0]++);
        after(400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.transfer_toast_unsuccess), text(dialog, R.id.message));
        after(14000);
        assertEquals(0, timeouts[0]);
        after(1000);
        assertEquals(1, timeouts[0]);
    }

    @Test
    public void statusMessageShowsTheMessageAndItsButtonClosesIt() {
        new StatusNotifier(activity).show("Device not found");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Device not found", text(dialog, R.id.statusTxtView));
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
    }
}
