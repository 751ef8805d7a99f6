/*
 * StartupException subtype built only from a detail message, which the parent checks is non-empty.
 */
package app.startup;

public class StartupFailureException extends StartupException {

    public StartupFailureException(String detailMessage) {
        super(detailMessage);
    }

}
