/*
 * Shows a PIN entry dialog and reports the user's choice through a CallbackListener; the dialog's
 * title and its OK handling depend on a mode number. Modes 2 and 3 collect a new four-character
 * PIN and pass it on. The other modes compare the entry with the stored PIN through
 * InterfacePrefs. Only one dialog is kept at a time, and each button dismisses it before calling
 * back, so the callback can open the next dialog right away.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.attrs.InterfacePrefs;

public class ChoiceDialog {

    /**
     * The dialog currently showing, or null after one of its buttons has closed it.
     */
    private Dialog dialog = null;

    // The activity that uses this helper
    private final AppCompatActivity activity;

    /**
     * Constructs the PIN helper
     * @param activity The view that creates the PIN dialog
     */
    public ChoiceDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens a PIN dialog according to the given series mode and calls back the given listener when
     * the user has selected an action
     *
     * @param pinMode The current series mode
     * @param callback A callback listener
     */
    public void showPinDialog(final int pinMode, final CallbackListener callback) {
        try {
            InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(activity);

            // Closing any previous dialog first keeps repeated calls from stacking dialogs.
            if (dialog != null)
                dialog.dismiss();

            //create a dialog
            dialog = new Dialog(activity);

            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            catch (Exception e) {
                Log.d("ActivityQueryPinDialog", e.toString());
            }

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Non-cancelable, so back and outside taps do nothing; the dialog closes only through
            // the OK or Retry buttons.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.pin_select_dialog);

            final TextView pinStringText = (TextView)dialog.findViewById(R.id.pinStringTxtView);
            pinStringText.setVisibility(View.GONE);

            final TextView titleText = (TextView)dialog.findViewById(R.id.statusTxtView);
            ImageButton okButton = (ImageButton)dialog.findViewById(R.id.btnOk);
            ImageButton retryButton = (ImageButton)dialog.findViewById(R.id.btnRetry);

            //we'll tint the ok and retry buttons
            DrawableCompat.setTint(okButton.getDrawable(), ContextCompat.getColor(activity, R.color.ColorRed));
            DrawableCompat.setTint(retryButton.getDrawable(), ContextCompat.getColor(activity, R.color.ColorRed));

            // A mode outside 0 to 3 keeps the layout's default title, and on OK it is handled like
            // modes 0 and 1, as a check against the stored PIN.
            switch (pinMode) {
                case 0:
                    titleText.setText(R.string.dialog_pin_requester);
                    break;
                case 1:
                    titleText.setText(R.string.dialog_select_new_pin);
                    break;
                case 2:
                    titleText.setText(R.string.dialog_retype_pin);
                    break;
                case 3:
                    titleText.setText(R.string.dialog_pin_request_another);
                    break;
            }

            final EditText pinText = (EditText)dialog.findViewById(R.id.pinCodeEditText);

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String pinStr = pinText.getText().toString();
                        // The dialog is dismissed and cleared before the callback runs, so the
                        // listener can call showPinDialog again, for example to ask for the PIN a
                        // second time.
                        dialog.dismiss();
                        dialog = null;

                        if (pinMode == 2 || pinMode == 3) {
                            // Only the length is checked: "1234" goes to onSelected, while "123"
                            // or "12345" shows a toast and calls onBack.
                            if (pinStr.length() == 4) {
                                String pinString = pinText.getText().toString();
                                callback.onSelected(pinString);
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.pin_not_long), Toast.LENGTH_SHORT).show();
                                callback.onBack();
                            }
                        } else { //we'll check the pin code if it's correct
                            // A matching PIN calls onClose; a wrong one shows a toast and calls
                            // onBack so the caller can ask again.
                            if (interfacePrefs.checkPin(pinStr))
                                callback.onClose();
                            else {
                                Toast.makeText(activity, activity.getString(R.string.pin_dont_match), Toast.LENGTH_SHORT).show();
                                callback.onBack();
                            }
                        }
                    } catch (Exception e) {
                    }
                    return;
                }
            });

            retryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Retry also dismisses first, then leaves the choice of what comes next to
                        // the caller through onRetry.
                        dialog.dismiss();
                        dialog = null;
                        callback.onRetry();
                    } catch (Exception e) {
                    }
                    return;
                }
            });

            dialog.show();

        } catch (Exception e) {
        }
    }
}
