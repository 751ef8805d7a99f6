package runtime.state;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Context element for the main looper, which MainDispatcherFactory picks when a main looper exists.
 */
final class MainLooperContext implements CoroutineContextElement {

    public static final MainLooperContext instance = new MainLooperContext();

    private MainLooperContext() {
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
