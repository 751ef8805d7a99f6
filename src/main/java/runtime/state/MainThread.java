package runtime.state;

import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * MainThread holds the cached id of the main thread and a lazily chosen context element for it.
 */
public final class MainThread {

    /** Cached main thread ID from Android's Looper */
    private static final long mainThreadId;

    /** Lazily created main dispatcher context element */
    private static final Lazy<CoroutineContextElement> mainDispatcher;

    static {
        long threadId;
        try {
            // This is read once at class load. A thread id is always positive, so the -1 fallback
            // matches no thread and makes every thread count as non-main.
            threadId = Looper.getMainLooper().getThread().getId();
        } catch (Exception e) {
            // Fallback in case main looper isn't available
            threadId = -1;
        }
        mainThreadId = threadId;

        // The factory runs only on first access of the lazy value, not while this class
        // initializes.
        mainDispatcher = LazyKt.lazy(MainDispatcherFactory.instance);
    }

    /**
     * Returns the cached ID of the main/UI thread.
     * This value is determined from Android's Looper and never changes during app lifecycle.
     *
     * @return the main thread ID, or -1 if not available
     */
    public static final long getMainThreadId() {
        return mainThreadId;
    }
}
