/*
 * Keeps one cancelable status dialog per activity and counts how many callers have asked for it.
 * show creates and displays the dialog only when none exists, and it always raises the count.
 * release lowers the count and dismisses the dialog at zero, or at once when forced. The close
 * button forces a release, while any other dismissal only drops the reference.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Shows a cancelable status dialog with a message and a close button
 */
public class StatusNotifier {

    // The activity that uses this helper
    private final AppCompatActivity activity;

    // A single dialog to be shared among multiple requesters
    private Dialog dialog = null;

    // The number of pending calls; the dialog will disappear only if the show & hide counters
    // are equal
    private int count = 0;

    /**
     * Constructs the dialog
     * @param activity The activity that will hold the dialog
     */
    public StatusNotifier(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Hides the opened status dialog if all open sessions are closed (or need to be closed)
     * @param forceExit If set, close all pending sessions. Otherwise, only close one session
     */
    public void release(boolean forceExit) {
        try {
            count -= 1;
            // Example: show, show, release leaves the dialog open with the count at 1, and a
            // second release dismisses it. Extra releases are clamped back to 0.
            if ((count <= 0) || forceExit) {
                count = 0;
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the status dialog and displays the given message
     * @param message The text to be displayed (only used when the dialog isn't already showing)
     */
    public void show(String message) {
        try {
            if (dialog == null) {
                dialog = new Dialog(activity);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.mini_status_dialog);
                // Back or an outside tap cancels the dialog, which runs the dismiss listener but
                // leaves the count unchanged, so a later show opens a new dialog on top of the old
                // count.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                TextView tv = (TextView)dialog.findViewById(R.id.statusTxtView);
                tv.setText(message);

                ImageButton closeButton = (ImageButton)dialog.findViewById(R.id.btnOk);// We'll tint the close button
                DrawableCompat.setTint(closeButton.getDrawable(), ContextCompat.getColor(activity, R.color.ColorRed));
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Forced, so one tap closes the dialog for all pending callers and resets
                        // the count.
                        release(true);
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        try {
                            // Clearing the reference here lets the next show build a fresh dialog
                            // after a cancel.
                            dialog = null;
                        } catch (Exception e) {
                        }
                    }
                });
                dialog.show();
            }

            count += 1;
        } catch (Exception e) {
            // A failure while building drops the dialog and leaves the count unraised.
            dialog = null;
        }
    }
}
