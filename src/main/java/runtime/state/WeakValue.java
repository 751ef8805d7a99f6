package runtime.state;

import java.lang.ref.WeakReference;

public final class WeakValue<T> extends WeakReference<T> {

    // Creates a weak reference that holds no referent.
    protected WeakValue() {
        // With a null referent, get() returns null from the start.
        super(null);
    }
}
