/*
 * Requests location updates delivered to a PendingIntent. doExecute passes the stored
 * LocationRequest, the PendingIntent and a ListenerCallbackAdapter wrapping this operation to the
 * client's zza.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.LocationRequest;

final class RequestIntentOperation
        extends LocationOperation {
    private final LocationRequest country;
    private final PendingIntent pendingIntent;

    RequestIntentOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, LocationRequest locationRequest, PendingIntent pendingIntent) {
        super(apiClient);
        this.country = locationRequest;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        zzaz locationServiceInterface = (zzaz) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // No listener holder or key is built here, so this registration is removed through
        // removeLocationUpdates with the same PendingIntent.
        locationServiceInterface.zza(this.country, this.pendingIntent, callback);
    }
}
