/*
 * Acknowledgement callback for socket.io emits that can fire itself after a timeout. A positive
 * timeout starts a java.util.Timer whose task calls fire with "No Ack"; fire lets only its first
 * call through, cancelling the timer and passing the data on to call.
 */
package app.database;

import io.socket.client.Ack;

import java.util.Timer;
import java.util.TimerTask;

public class AckTimer implements Ack {
    private Timer timer;
    private long timeoutMillis;
    private boolean timedOut;

    public AckTimer(long timeoutMillis) {
        this.timeoutMillis = 0L;
        this.timedOut = false;
        // A zero or negative timeout starts no timer, so only an explicit fire call can trigger.
        if (timeoutMillis <= 0L) {
            return;
        }
        this.timeoutMillis = timeoutMillis;
        this.startTimer();
    }

    void fire(Object... data) {
        if (!this.timedOut) {
            this.timedOut = true;
            this.cancelTimer();
            this.call(data);
        }
    }

    public void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void startTimer() {
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AckTimer.this.fire("No Ack");
            }
        }, this.timeoutMillis);
    }

    @Override
    public void call(Object... data) {
        throw null;
    }
}
