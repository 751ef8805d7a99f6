/*
 * Checked exception carrying a message; the wrapping constructor keeps only the cause's message,
 * not the cause.
 */
package app.database;

public class BridgeException extends Exception {
    public BridgeException(String message) {
        super(message);
    }

    public BridgeException(Exception error) {
        super(error.getMessage());
    }
}
