/*
 * StartupException subtype built only from a detail message, which the parent checks is non-empty.
 */
package app.startup;

public class InvalidStartupException extends StartupException {

    public InvalidStartupException(String detailMessage) {
        super(detailMessage);
    }

}
