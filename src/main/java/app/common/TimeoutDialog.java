/*
 * Shows a non-cancellable progress dialog 400 ms after the first show call and, when that call
 * passes a TimeoutListener, runs it 15 seconds later. Later calls only raise showCount; they
 * neither change the message nor schedule another timeout. The back key asks the host to refresh,
 * and every key event is consumed.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TimeoutDialog {

    private final Runnable showTask = () -> showDialog();

    private final Handler handler;
    private final AppCompatActivity activity;
    private final Refreshable host;

    private Dialog dialog = null;
    private int showCount = 0;

    public TimeoutDialog(AppCompatActivity activity, Refreshable host) {
        this.activity = activity;
        this.host = host;
        this.handler = new Handler();
    }

    private void showDialog() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {}
    }

    private boolean onBackKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_BACK) {
            try {
                if (host != null) {
                    host.refresh();
                }
            } catch (Exception ignored) {}
        }
        return true;
    }

    public void show(final TimeoutListener timeout) {
        try {
            if (dialog == null) {
                dialog = new Dialog(activity);
                // getWindow can return null, so the background is made transparent only when a
                // window exists.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // The message is fixed when the dialog is created:
                // R.string.transfer_toast_unsuccess with a listener, R.string.transfering without.
                dialog.setContentView(R.layout.swipelock_progress_dialog);
                ((TextView) dialog.findViewById(R.id.message)).setText(
                        activity.getString(timeout != null ? R.string.transfer_toast_unsuccess : R.string.transfering)
                );
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> onBackKey(dialogInterface, i, keyEvent));

                handler.postDelayed(showTask, 400L);
                if (timeout != null) {
                    handler.postDelayed(new TimeoutTask(timeout), 15000L);
                }
            }
            showCount++;
        } catch (Exception e) {
            // Only the pending show is removed; a TimeoutTask already posted still fires and calls
            // its listener.
            handler.removeCallbacks(showTask);
            dialog = null;
        }
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    /**
     * Static, so the posted task holds only the listener and not the dialog or activity;
     * exceptions thrown by onTimeout are swallowed.
     */
    private static class TimeoutTask implements Runnable {

        private final TimeoutListener callback;

        public TimeoutTask(TimeoutListener callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                callback.onTimeout();
            } catch (Exception e) {}
        }
    }
}
