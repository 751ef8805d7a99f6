/*
 * StartupException subtype built only from a detail message, which the parent checks is non-empty.
 */
package app.startup;

public class StartupTimeoutException extends StartupException {

    public StartupTimeoutException(String detailMessage) {
        super(detailMessage);
    }

}
