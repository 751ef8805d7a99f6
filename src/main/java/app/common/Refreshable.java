/*
 * Contract for objects asked to refresh through one no-argument call.
 */
package app.common;

public interface Refreshable {
    void refresh();
}
