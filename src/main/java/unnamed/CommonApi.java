/*
 * Holds the static registration objects for the Common.API: a client key, the builder that makes
 * CommonClient instances, the Api descriptor that pairs them under the name "Common.API", and the
 * default invoker.
 */
package unnamed;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Api;

public final class CommonApi {
    @KeepForSdk
    public static final Api.ClientKey<CommonClient> clientKey = new Api.ClientKey();
    private static final Api.AbstractClientBuilder<CommonClient, Api.ApiOptions.NoOptions> clientBuilder = new ClientFactory();
    @KeepForSdk
    public static final Api<Api.ApiOptions.NoOptions> api = new Api("Common.API", clientBuilder, clientKey);
    /**
     * Shared invoker that starts the single callback-registration call against a connected
     * GoogleApiClient.
     */
    public static final ServiceInvoker invoker = new DefaultServiceInvoker();
}
