/*
 * Checked exception that carries a numeric storage code and an HTTP status and puts both in its
 * message. For example, code -2 with status 400 gives "Storage error -2 (HTTP 400)".
 */
package app.storage;

public class StorageException extends Exception {
    private int code;
    private int httpStatus;
    private Exception cause;

    public StorageException(int code, int httpStatus) {
        super("Storage error " + code + " (HTTP " + httpStatus + ")");
        this.code = code;
        this.httpStatus = httpStatus;
        this.cause = this;
    }

    public StorageException(int code, int httpStatus, Exception cause) {
        super("Storage error " + code + " (HTTP " + httpStatus + ")", cause);
        this.code = code;
        this.httpStatus = httpStatus;
        this.cause = cause;
    }
}
