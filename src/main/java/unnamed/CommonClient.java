/*
 * Binder-backed client for the common service, created through ClientFactory. These overrides
 * supply the start action, the interface descriptor and the wrapping of the returned binder, which
 * the GmsClient base uses when it connects. ServiceOperation later casts getService() to
 * ICommonService to register its callback.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class CommonClient extends GmsClient {
    public CommonClient(Context context, Looper looper, ClientSettings settings, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        super(context, looper, 39, settings, callbacks, listener);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields no interface at all rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // If the binder belongs to this process, the local ICommonService is used directly.
        // Otherwise calls go through a CommonServiceProxy that marshals them over the binder.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
        return queryLocalInterface instanceof ICommonService ? (ICommonService) queryLocalInterface : new CommonServiceProxy(iBinder);
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.service.START";
    }

    @Override
    protected final String getServiceDescriptor() {
        // Same descriptor as the one queried in createServiceInterface and the one passed by
        // CommonServiceProxy.
        return "com.google.android.gms.common.internal.service.ICommonService";
    }
}
