/*
 * Base checked exception whose public constructors reject a null or empty detail message through
 * Preconditions.checkNotEmpty, optionally wrapping a cause.
 */
package app.startup;

import com.google.android.gms.common.internal.Preconditions;

public class StartupException extends Exception {

    /**
     * Leaves the message null and skips the non-empty check that the other constructors apply.
     */
    @Deprecated
    protected StartupException() {}

    public StartupException(String detailMessage) {
        super(detailMessage);
        Preconditions.checkNotEmpty(detailMessage, "Detail message must not be empty");
    }

    public StartupException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        Preconditions.checkNotEmpty(detailMessage, "Detail message must not be empty");
    }
}
