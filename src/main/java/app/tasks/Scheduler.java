package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main thread, or in order on one background thread shared by the data layer.
 */
public class Scheduler {
    private static final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rainbowdb");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void runInBackground(Runnable task) {
        background.execute(task);
    }

    public static void runDelayed(Runnable task, long delayMillis) {
        background.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
