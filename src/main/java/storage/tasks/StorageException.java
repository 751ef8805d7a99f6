/*
 * Wraps a failure from either the Firebase or the native storage backend, leaving the other
 * backend's field null so it shows which one failed.
 */
package storage.tasks;

public class StorageException extends Exception {
    final com.google.firebase.storage.StorageException firebaseException;
    final app.storage.StorageException nativeException;

    public StorageException(com.google.firebase.storage.StorageException exception) {
        this.firebaseException = exception;
        this.nativeException = null;
    }

    public StorageException(app.storage.StorageException exception) {
        this.firebaseException = null;
        this.nativeException = exception;
    }
}
