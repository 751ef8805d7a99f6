/*
 * Builder used by the Google Play services Api machinery to create the client for
 * AuthApis.AuthApiOptions. buildClient does no work of its own: it forwards the context, looper,
 * client settings, options and both connection callbacks straight to zbo.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.auth_api.zbo;

final class AuthApiClientFactory extends Api.AbstractClientBuilder<Api.Client, AuthApis.AuthApiOptions> {

    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                              ClientSettings clientSettings, AuthApis.AuthApiOptions options,
                              GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                              GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Arguments are passed in the same order they are received.
        return new zbo(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }
}
