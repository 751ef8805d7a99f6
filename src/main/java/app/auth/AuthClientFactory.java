/*
 * Builder used by the Google Play services Api machinery to create a client configured by
 * AuthOptions. It hands the context, looper, client settings, options and the internal connection
 * callbacks unchanged to zzbe.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.auth.zzbe;

final class AuthClientFactory extends Api.AbstractClientBuilder<Api.Client, AuthOptions> {

    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                              ClientSettings clientSettings, AuthOptions options,
                              ConnectionCallbacks connectionCallbacks,
                              OnConnectionFailedListener connectionFailedListener) {
        // Nothing is validated here; null options or callbacks reach the client as given.
        return new zzbe(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }
}
