/*
 * Marker type with no methods, implemented by the policy singletons.
 */
package runtime.state;

public interface EqualityPolicy<T> {
}
