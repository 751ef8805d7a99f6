/*
 * Singleton element whose methods all forward to the shared defaults, so it acts as one plain
 * element under ElementKey and holds no data of its own.
 */
package runtime.state;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Fallback context element used when no main looper is available.
 */
final class EmptyCoroutineContext implements CoroutineContextElement {

    public static final EmptyCoroutineContext instance = new EmptyCoroutineContext();

    /**
     * Private, leaving instance as the only object.
     */
    private EmptyCoroutineContext() {
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContextElement.ElementDefaults.foldDefault(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContextElement.ElementDefaults.getDefault(this, key);
    }

    @Override
    public CoroutineContext.Key getKey() {
        // Returns the shared ElementKey, so get and minusKey match only it. Any other element with
        // that key replaces this one when contexts are combined.
        return CoroutineKeys.keyOf(this);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContextElement.ElementDefaults.minusKeyDefault(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContextElement.ElementDefaults.plusDefault(this, context);
    }
}
