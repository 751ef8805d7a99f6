package runtime.state;

import kotlin.coroutines.CoroutineContext;

/**
 * Utility object for accessing CoroutineContextElement keys.
 */
public final class CoroutineKeys {
    /**
     * The argument is ignored because every element maps to the one shared key.
     */
    public static CoroutineContext.Key keyOf(CoroutineContextElement element) {
        return CoroutineContextElement.key;
    }
}
