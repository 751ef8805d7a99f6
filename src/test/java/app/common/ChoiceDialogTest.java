package app.common;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowToast;

import app.attrs.InterfacePrefs;

@RunWith(RobolectricTestRunner.class)
public class ChoiceDialogTest {

    private final StringBuilder calls = new StringBuilder();
    private final CallbackListener callback = new CallbackListener() {
        @Override public void onRetry() { calls.append("retry;"); }
        @Override public void onClose() { calls.append("close;"); }
        @Override public void onBack() { calls.append("back;"); }
        @Override public void onSelected(String data) { calls.append("selected ").append(data).append(";"); }
    };

    private Dialog enter(ChoiceDialog choice, int mode, String pin) {
        choice.showPinDialog(mode, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pinCodeEditText)).setText(pin);
        dialog.findViewById(R.id.btnOk).performClick();
        return dialog;
    }

    @Test
    public void pinIsRefusedWhenTooShortOrWrongAndAcceptedWhenItMatches() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        InterfacePrefs.getInstance(activity).setPin("4321");
        ChoiceDialog choice = new ChoiceDialog(activity);

        choice.showPinDialog(0, callback);
        assertEquals(activity.getString(R.string.dialog_pin_requester),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.statusTxtView)).getText().toString());

        enter(choice, 2, "123");
        assertEquals(activity.getString(R.string.pin_not_long), ShadowToast.getTextOfLatestToast());
        enter(choice, 0, "1234");
        assertEquals(activity.getString(R.string.pin_dont_match), ShadowToast.getTextOfLatestToast());
        enter(choice, 0, "4321");
        enter(choice, 3, "9876");
        choice.showPinDialog(1, callback);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRetry).performClick();

        assertEquals("back;back;close;selected 9876;retry;", calls.toString());
    }
}
