/*
 * Lists the kinds of queued write; PendingWrite.toJson serialises every kind except Cancel.
 */
package app.database;

public enum WriteOperation {
    Update, Set, Remove, Cancel
}
