/*
 * Supplies CommonClient instances for the Common.API: each buildClient call ignores the options
 * argument and returns a new client wired to the given context, looper, settings and listeners.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class ClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // A new client is built on each call, so nothing is shared between clients made here.
        return new CommonClient(context, looper, settings, callbacks, listener);
    }
}
