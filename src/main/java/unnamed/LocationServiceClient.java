/*
 * Binds to the location manager service through GmsClient and turns the returned binder into a
 * zzao. GmsClient asks this subclass for the start action, the service descriptor and the extra
 * request arguments, then calls createServiceInterface with the binder it receives.
 * connectionHolder gives other code access to the resulting interface through
 * ConnectionHolderImpl.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.internal.location.zzao;
import com.google.android.gms.internal.location.zzbj;

public class LocationServiceClient
        extends GmsClient {
    private final String clientName;
    /**
     * Initialised after the GmsClient constructor returns. ConnectionHolderImpl only stores this
     * reference, so no client method runs during construction.
     */
    protected final zzbj<zzao> connectionHolder = new ConnectionHolderImpl(this);

    public LocationServiceClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String clientName, ClientSettings settings) {
        super(context, looper, 23, settings, connectionCallbacks, connectionFailedListener);
        this.clientName = clientName;
    }

    @Override
    protected IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields a null interface instead of a proxy.
        if (iBinder == null) {
            return null;
        }
        // The descriptor here equals getServiceDescriptor. An in-process object registered under
        // it is returned directly, and any other binder is wrapped in LocationManagerServiceProxy.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        if (queryLocalInterface instanceof zzao) {
            return (zzao) queryLocalInterface;
        }
        return new LocationManagerServiceProxy(iBinder);
    }

    @Override
    public int getMinApkVersion() {
        // Minimum version of the service package that GmsClient requires before connecting.
        return 11925000;
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        Bundle bundle = new Bundle();
        // Every get-service request carries clientName under client_name; a null name is stored as
        // a null value.
        bundle.putString("client_name", this.clientName);
        return bundle;
    }
}
