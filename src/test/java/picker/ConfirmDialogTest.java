package picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.attrs.InterfacePrefs;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void tappedDeviceBecomesTheSelectedOneAndIsStored() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        InterfacePrefs prefs = InterfacePrefs.getInstance(activity);
        new DeviceRepository(activity).setDevices(new ArrayList<>(Arrays.asList("dev1", "dev2")));
        prefs.setHijoNapodo("dev2", "Tablet");
        DeviceRepository.SELECTED = "dev1";

        ConfirmDialog picker = new ConfirmDialog(activity);
        assertTrue(picker.hasMultiplePhones());
        picker.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.deviceList);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertTrue(list.getChildAt(0).isActivated());
        assertEquals("Tablet", ((TextView) list.getChildAt(1).findViewById(R.id.txtViewOpt)).getText().toString());

        shadowOf(list).performItemClick(1);
        assertEquals("dev2", DeviceRepository.SELECTED);
        assertEquals("dev2", prefs.getSNumberHijo());
        assertFalse(dialog.isShowing());
    }
}
