package runtime.state;

import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * MainDispatcherFactory is the initializer of the lazy main dispatcher context.
 * It picks the looper-backed element when a main looper exists, the fallback element otherwise.
 */
final class MainDispatcherFactory extends Lambda<CoroutineContextElement> implements Function0<CoroutineContextElement> {
    public static final MainDispatcherFactory instance = new MainDispatcherFactory();

    MainDispatcherFactory() {
        // The arity is 0, matching Function0, because invoke takes no arguments.
        super(0);
    }

    @Override
    public final CoroutineContextElement invoke() {
        // A null main looper selects the empty fallback element instead of the looper-backed one.
        return Looper.getMainLooper() != null ?
                MainLooperContext.instance :
                EmptyCoroutineContext.instance;
    }
}
