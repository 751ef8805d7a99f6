/*
 * Lazily creates one shared runner that owns a dedicated handler thread plus a handler on the main
 * looper. Work sent with postBackground runs in posting order on that thread, while postMain and
 * postDelayed queue work on the main thread. The thread is started in the constructor and the
 * runner never stops it.
 */
package app.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundRunner {
    private static BackgroundRunner instance;
    private final Handler backgroundHandler;
    private final Handler mainHandler;
    private final HandlerThread thread = new HandlerThread("BackThread");

    private BackgroundRunner(Context context) {
        this.thread.start();
        this.backgroundHandler = new Handler(this.thread.getLooper());
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public static BackgroundRunner getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundRunner(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Removes pending posts of this runnable from the main handler only, so it undoes postMain and
     * postDelayed but not postBackground.
     */
    public void cancel(Runnable runnable) {
        this.mainHandler.removeCallbacks(runnable);
    }

    public void postBackground(Runnable action) {
        this.backgroundHandler.post(action);
    }

    public void postDelayed(Runnable action, long delayMillis) {
        this.mainHandler.postDelayed(action, delayMillis);
    }

    public void postMain(Runnable action) {
        this.mainHandler.post(action);
    }

}
