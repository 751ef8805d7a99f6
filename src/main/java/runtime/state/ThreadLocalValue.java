package runtime.state;

import java.util.concurrent.atomic.AtomicReference;

import threadmap.ThreadMap;
import threadmap.ThreadMaps;

public final class ThreadLocalValue<T> {

    private final AtomicReference<ThreadMap> threadValues;

    private final Object lock = new Object();

    private T mainThreadValue;

    public ThreadLocalValue() {
        this.threadValues = new AtomicReference<>(ThreadMaps.empty());
    }

    // The main thread reads its own field; other threads look their value up by thread id.
    public final T get() {
        long currentThreadId = Thread.currentThread().getId();
        // When the main thread id is -1, no thread matches, so every thread reads from the map.
        if (currentThreadId == MainThread.getMainThreadId()) {
            return mainThreadValue;
        }
        return (T) threadValues.get().get(currentThreadId);
    }
}
