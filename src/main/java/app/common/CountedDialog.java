/*
 * Keeps one non-cancellable progress dialog per instance and counts how many callers asked for it.
 * show2 builds the dialog on its first call and shows it only after 400 ms, so short tasks finish
 * without it appearing; each call adds one to the count. dismiss removes one and closes the dialog
 * only when the count reaches zero or force is set, also cancelling a show that is still pending.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class CountedDialog {

    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {}
        }
    };

    private final Handler handler;
    private final AppCompatActivity activity;
    private final Refreshable host;
    private Dialog dialog = null;
    private int showCount = 0;

    public CountedDialog(AppCompatActivity activity, Refreshable host) {
        this.activity = activity;
        this.host = host;
        // Handler() binds to the calling thread's Looper, so the instance must be built on a
        // thread that has one, normally the main thread.
        this.handler = new Handler();
    }

    public void dismiss(boolean force) {
        try {
            showCount--;
            // Example: two show2 calls give a count of 2; the first dismiss(false) leaves the
            // dialog up and the second closes it.
            if (showCount <= 0 || force) {
                showCount = 0;
                handler.removeCallbacks(showTask);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        } catch (Exception e) {}
    }

    public void show2() {
        try {
            if (dialog == null) {
                dialog = new Dialog(activity);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.swipelock_progress_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        try {
                            if (i == KeyEvent.KEYCODE_BACK && host != null) {
                                host.refresh();
                            }
                        } catch (Exception e) {}
                        // Returning true consumes every key event, not only back, so no key closes
                        // the dialog.
                        return true;
                    }
                });
                this.dialog = dialog;

                handler.postDelayed(showTask, 400);
            }
            showCount++;
        } catch (Exception e) {
            handler.removeCallbacks(showTask);
            dialog = null;
        }
    }
}
