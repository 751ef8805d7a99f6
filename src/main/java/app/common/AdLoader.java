/*
 * Shows a shared, non-cancelable loading dialog for an activity and counts how many callers
 * currently want it. Each showAfterDelay builds the dialog once and raises the count, and each
 * release lowers it. The dialog is dismissed on the main looper only when the count reaches zero
 * or a release is forced. A dismissing release also cancels a pending delayed show, so a load that
 * finishes within the delay never displays the dialog.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AdLoader {

    // The activity that uses this helper
    private final AppCompatActivity activity;
    /**
     * Receives refresh() when the back key is pressed while the dialog is up; may be null.
     */
    private final Refreshable listener;

    // A single dialog to be shared among multiple requesters
    private Dialog dialog = null;

    // The number of pending calls; the dialog will disappear only if the show & hide counters
    // are equal
    private int showCount = 0;

    /**
     * Bound to the main looper in the constructor, so the delayed show and the posted dismiss run
     * on the UI thread whichever thread calls show or release.
     */
    private final Handler handler;

    // Shows the dialog once the requested delay has passed
    private final Runnable showRunnable = new Runnable() {
        public void run() {
            showDialog();
        }
    };

    public AdLoader(AppCompatActivity activity, Refreshable refresher) {
        this.activity = activity;
        listener = refresher;
        handler = new Handler(Looper.getMainLooper());
    }

    private void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
        }
    }

    private void showDialog() {
        try {
            if (dialog != null)
                dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returning true consumes every key, so back never closes the dialog; it only asks the
     * listener to refresh, and the dialog stays until release.
     */
    private boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            try {
                if (listener != null)
                    listener.refresh();
            } catch (Exception e) {
            }
        }

        return true;
    }

    public void release(boolean forceExit) {
        try {
            showCount -= 1;
            // Example: two shows then one release leave the count at 1 and the dialog up; a second
            // release brings it to 0 and dismisses it. A release with no matching show would push
            // the count below zero, so it is reset to 0 here.
            if ((showCount <= 0) || forceExit) {
                showCount = 0;
                // Cancelling the pending delayed show means a dialog released within its delay is
                // never displayed.
                handler.removeCallbacks(showRunnable);
                handler.post(new Runnable() {
                    public void run() {
                        dismissDialog();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public void show() {
        showAfterDelay(400);
    }

    /*
     * Shows a dialog after a certain amount of delay (if the dialog hasn't already been displayed)
     */
    public void showAfterDelay(long msecDelay) {
        try {
            if (dialog == null) {
                dialog = new Dialog(activity);

                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                dialog.setContentView(R.layout.status_dialog);
                TextView statusView = (TextView)dialog.findViewById(R.id.statusTxtView);
                statusView.setText(activity.getString(R.string.loading_ads));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                         KeyEvent event) {
                        return AdLoader.this.onKey(dialogInterface, keyCode, event);
                    }
                });
                // A zero delay shows the dialog at once; otherwise showRunnable runs after
                // msecDelay on the main looper, which is 400 ms when called through show().
                if (msecDelay == 0)
                    dialog.show();
                else
                    handler.postDelayed(showRunnable, msecDelay);
            }

            // The count rises on every call, even when the dialog already exists, so each show
            // needs its own release.
            showCount += 1;
        } catch (Exception e) {
            // On any failure the half-built dialog is dropped, its pending show is cancelled and
            // the count is not raised.
            handler.removeCallbacks(showRunnable);
            dialog = null;
        }
    }
}
