package app.database;

/**
 * A RainbowDB request error by code: -2 refused, -4 not sent (no connection), -999 bad data.
 */
public class NodeError {
    private final int code;

    public NodeError(int code) {
        this.code = code;
    }

    public Exception getException() {
        return new BridgeException(code == -4 ? "rainbowdb:no connection:" : "rainbowdb:error " + code + ":");
    }
}
