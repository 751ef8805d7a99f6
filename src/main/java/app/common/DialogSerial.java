/*
 * Shows a dialog for typing a serial code into a masked field and returns the result through
 * SerialCallback. While the user types, a watcher rewrites the text so its first character is
 * lower case and the rest upper case. The watcher also shows the part before a '#' in a prefix
 * label, and enables and recolours the submit button only for a finished code. Submitting
 * dismisses the dialog and passes the code with its dashes removed. The cancel button reports
 * onCanceled.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.components.MaskedEditText;

import app.attrs.AppConfig;

public class DialogSerial {
    /**
     * Length of the trimmed text at the last change, written and read only inside the watcher.
     */
    private int textLength;
    private AppCompatActivity activity;

    public DialogSerial(AppCompatActivity activity) {
        this.activity = activity;
    }
    public void show(SerialCallback callback) {
        try {
            final Dialog dialog = new Dialog(this.activity);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_serial);
            dialog.setCanceledOnTouchOutside(true);
            // No cancel listener is set, so only the cancel button reports onCanceled.
            dialog.setCancelable(false);

            TextView title = dialog.findViewById(R.id.dialogTitle);
            title.setText(activity.getString(R.string.text_account_formatted, AppConfig.getAppLabel(activity)));

            final TextView prefixView = dialog.findViewById(R.id.prefixLabel);
            // The prefix label starts empty and is filled by the watcher.
            prefixView.setText("");

            TextView label2 = dialog.findViewById(R.id.label);
            label2.setText(activity.getString(R.string.text_serial_here));


            final MaskedEditText codeField = dialog.findViewById(R.id.code_field);

            final ImageButton submitButton = dialog.findViewById(R.id.save_button);
            codeField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        String str1 = codeField.getText().toString().trim();
                        boolean b = str1.equals("");

                        if (!b) {
                            // setText re-enters this watcher. The second pass finds the text
                            // already in the target case and stops, so the equality check keeps
                            // this from looping. Example: "Cabc" becomes "cABC".
                            String str = str1.substring(0, 1).toLowerCase() + str1.substring(1).toUpperCase();
                            if (!str.equals(str1)) {
                                codeField.setText(str);
                            }
                        }

                        int n = str1.indexOf("#");

                        // A '#' at index 0 and a text with no '#' both give an empty prefix.
                        // Example: "cAB#X" shows "cAB".
                        prefixView.setText(n > 0 ? str1.substring(0, n) : "");

                        textLength = str1.length();

                        // Only a complete code of 39 characters starting with "c" can be submitted.
                        submitButton.setEnabled(textLength == 39 && str1.indexOf("#") < 0 && str1.startsWith("c"));

                        // The tint and background follow the state just computed, so the button
                        // looks active only when the length, '#' and "c" checks all pass.
                        if (submitButton.isEnabled()) {
                            DrawableCompat.setTint(submitButton.getDrawable(), ContextCompat.getColor(activity, R.color.color_calcTextOn));
                            submitButton.setBackground(activity.getDrawable(R.drawable.round_button_on));
                        } else {
                            DrawableCompat.setTint(submitButton.getDrawable(), ContextCompat.getColor(activity, R.color.color_calcTextOff));
                            submitButton.setBackground(activity.getDrawable(R.drawable.round_button_off));
                        }
                    } catch (Exception e) {
                        // Any error in the rewrite leaves the button disabled with the off
                        // background.
                        submitButton.setEnabled(false);
                        submitButton.setBackground(activity.getDrawable(R.drawable.round_button_off));
                    }
                }
            });

            // The off tint is applied up front because the watcher does not run before the first
            // edit.
            DrawableCompat.setTint(submitButton.getDrawable(), ContextCompat.getColor(this.activity, R.color.color_calcTextOff));
            submitButton.setOnClickListener(v -> {
                try {
                    // Dismissing comes first, so the dialog closes even if building the code below
                    // throws. In that case onSerialEntered is skipped.
                    dialog.dismiss();
                    String str1 = codeField.getText().toString().trim();
                    // split with limit -1 keeps trailing empty pieces, so joining with "" drops
                    // every '-'. Example: "cABC-DEF" becomes "cABCDEF", which is then
                    // case-normalised again.
                    str1 = String.join("", str1.split("-", -1));
                    String str = str1.substring(0, 1).toLowerCase() + str1.substring(1).toUpperCase();
                    callback.onSerialEntered(str);
                } catch (Exception ignored) {
                }
            });

            ImageButton cancelButton = dialog.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(view -> {
                try {
                    dialog.dismiss();
                    callback.onCanceled();
                } catch (Exception ignored) {
                }
            });

            dialog.show();
        } catch (Exception e) {
            // A failure while building the dialog is only logged, and neither callback method is
            // called.
            Log.e("DialogSerial", e.toString());
        }
    }

    public interface SerialCallback {
        void onSerialEntered(String code);
        void onCanceled();
    }
}
