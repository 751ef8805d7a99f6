package app.auth;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

/** API options backed by a Bundle. */
public final class AuthOptions implements Api.ApiOptions {
    /**
     * Two instances are equal when their Bundles are equal under Objects.equal.
     */
    private final Bundle bundle;

    /** Options with an empty Bundle. */
    public static final AuthOptions NO_OPTIONS = new AuthOptions(new Bundle(), null);

    /**
     * The accessor argument is ignored, and the Bundle is stored without copying.
     */
    AuthOptions(Bundle bundle, AuthOptionsAccessor accessor) {
        this.bundle = bundle;
    }

    /** Returns a copy of the options Bundle. */
    public final Bundle toBundle() {
        // A shallow copy, so callers cannot replace entries in the stored Bundle.
        return new Bundle(bundle);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AuthOptions)) {
            return false;
        }
        // Compares Bundle references via equals, which Bundle does not override, so separate
        // instances differ unless they are the same object.
        return Objects.equal(bundle, ((AuthOptions) o).bundle);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(bundle);
    }

}
