/*
 * Marks coroutine context elements that all report one key, the ElementKey singleton. Static
 * helpers forward to the Kotlin Element defaults, which Java implementers do not inherit.
 */
package runtime.state;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine context element whose implementations share the key {@link #key}.
 */
public interface CoroutineContextElement extends CoroutineContext.Element {

    /**
     * Default implementation methods for CoroutineContextElement.
     */
    final class ElementDefaults {
        /**
         * Returns element itself when key is its key, otherwise null.
         */
        public static <E extends CoroutineContext.Element> E getDefault(CoroutineContextElement element, CoroutineContext.Key<E> key) {
            return CoroutineContext.Element.DefaultImpls.get(element, key);
        }

        /**
         * Applies operation once, to initial and element.
         */
        public static <R> R foldDefault(CoroutineContextElement element, R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
            return CoroutineContext.Element.DefaultImpls.fold(element, initial, operation);
        }

        /**
         * Combines contexts the Kotlin way: an element in context with the same key replaces this
         * one, and adding Kotlin's EmptyCoroutineContext returns element.
         */
        public static CoroutineContext plusDefault(CoroutineContextElement element, CoroutineContext context) {
            return CoroutineContext.Element.DefaultImpls.plus(element, context);
        }

        /**
         * Gives Kotlin's EmptyCoroutineContext when key matches, otherwise element unchanged.
         */
        public static CoroutineContext minusKeyDefault(CoroutineContextElement element, CoroutineContext.Key<?> key) {
            return CoroutineContext.Element.DefaultImpls.minusKey(element, key);
        }
    }

    /**
     * Key shared by all CoroutineContextElement instances.
     */
    final class ElementKey implements CoroutineContext.Key<CoroutineContextElement> {
        static final ElementKey INSTANCE = new ElementKey();

        /**
         * Private, so INSTANCE is the only key and comparing keys by identity holds.
         */
        private ElementKey() {
        }
    }
    /**
     * The key instance of CoroutineContextElement.
     */
    CoroutineContextElement.ElementKey key = ElementKey.INSTANCE;

}
