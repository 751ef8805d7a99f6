/*
 * A one-method listener that is handed a single result of type M.
 */
package app.core2;

/** A simple callback that carries a result. */
public interface Callback<M> {
    void onResult(M result);
}
