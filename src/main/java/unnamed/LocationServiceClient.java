package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.k;
import com.google.android.gms.common.internal.h;
import com.google.android.gms.common.internal.n;

/**
 * Binds to the location manager service and sends the client name with each connection request.
 */
public class LocationServiceClient
        extends n {
    private final String clientName;
    protected final ConnectionHolder<LocationManagerServiceInterface> connectionHolder = new ConnectionHolderImpl(this);

    public LocationServiceClient(Context context, Looper looper, k.b connectionCallbacks, k.c connectionFailedListener, String clientName, h settings) {
        // 23 is passed to the superclass as this client's service id and must match what the
        // service side expects.
        super(context, looper, 23, settings, connectionCallbacks, connectionFailedListener);
        this.clientName = clientName;
    }

    @Override
    protected IInterface a(IBinder iBinder) {
        // A missing binder means no service interface, so callers get null, not a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        // In the same process the binder already is the interface, so it is used directly without
        // going through a proxy.
        if (queryLocalInterface instanceof LocationManagerServiceInterface) {
            return (LocationManagerServiceInterface) queryLocalInterface;
        }
        return new LocationManagerServiceProxy(iBinder);
    }

    @Override
    public int l() {
        // Minimum service version this client asks for; the meaning of the number rests with the
        // superclass.
        return 11925000;
    }

    @Override
    protected String n() {
        // The start action and the descriptor below must both match the service exactly or binding
        // fails.
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    protected String p() {
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected Bundle w() {
        Bundle bundle = new Bundle();
        bundle.putString("client_name", this.clientName);
        return bundle;
    }
}
