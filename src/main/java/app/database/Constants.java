/*
 * Declares an empty final class with no members in this package.
 */
package app.database;

public final class Constants {
}
