/*
 * Registers a LocationListener without a looper argument. FusedLocationProviderApiImpl checks that
 * the calling thread has a Looper before building this operation, and doExecute builds the holder
 * from zzbm.zzc() instead of a passed looper.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.internal.location.zzbm;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

final class RequestListenerOperation
        extends LocationOperation {
    private final LocationRequest country;
    private final LocationListener settings;

    RequestListenerOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, LocationRequest locationRequest, LocationListener locationListener) {
        super(apiClient);
        this.country = locationRequest;
        this.settings = locationListener;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        zzaz locationServiceInterface = (zzaz) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // The type name matches the one RemoveListenerOperation uses for its key, so this
        // registration can be removed with the same listener object.
        locationServiceInterface.zza(this.country, ListenerHolders.createListenerHolder(this.settings, zzbm.zzc(), LocationListener.class.getSimpleName()), callback);
    }
}
