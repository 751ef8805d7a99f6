package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.attrs.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class DialogSerialTest {

    @Test
    public void typedCodeFollowsTheMaskAndIsHandedOnWithoutDashes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final String[] entered = {null};
        new DialogSerial(activity).show(new DialogSerial.SerialCallback() {
            @Override public void onSerialEntered(String code) { entered[0] = code; }
            @Override public void onCanceled() { }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.code_field);

        field.setText("Cab12");
        assertEquals("cAB-12###-#####-#####-#####-#####-#####", field.getText().toString());
        assertEquals("cAB-12", ((TextView) dialog.findViewById(R.id.prefixLabel)).getText().toString());
        assertFalse(dialog.findViewById(R.id.save_button).isEnabled());

        field.setText("C0123456789abcdef0123456789abcdef");
        assertEquals("c01-23456-789AB-CDEF0-12345-6789A-BCDEF", field.getText().toString());
        assertTrue(dialog.findViewById(R.id.save_button).isEnabled());

        dialog.findViewById(R.id.save_button).performClick();
        assertEquals("c0123456789ABCDEF0123456789ABCDEF", entered[0]);
        assertTrue(AppConfig.isValidCode(activity, entered[0]));
    }
}
