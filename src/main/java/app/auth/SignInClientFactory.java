/*
 * Builder that the Google Play services Api machinery uses for sign-in with GoogleSignInOptions.
 * buildClient creates a SignInApiClient with every argument passed through unchanged.
 * getImpliedScopes reports the scopes those same options request, so the framework can learn them
 * without building a client.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import app.signin.SignInApiClient;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.List;

final class SignInClientFactory extends Api.AbstractClientBuilder<Api.Client, GoogleSignInOptions> {

    @Override
    public final Api.Client buildClient(Context context,
                           Looper looper,
                           ClientSettings clientSettings,
                           GoogleSignInOptions options,
                           GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                           GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The connection callbacks go to SignInApiClient in the order received.
        return new SignInApiClient(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }

    /** Scopes requested by the sign-in options, or none without options. */
    @Override
    public final List getImpliedScopes(GoogleSignInOptions options) {
        // Null options give an empty list instead of a NullPointerException.
        return options == null ? Collections.emptyList() : options.getScopes();
    }
}
