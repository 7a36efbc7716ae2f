/*
 * Unregisters a LocationCallback. doExecute builds a listener key from the stored callback and
 * LocationCallback's simple name, then passes it to the client's zzb along with a
 * ListenerCallbackAdapter wrapping this operation.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.LocationCallback;

final class RemoveCallbackOperation
        extends LocationOperation {
    /**
     * Holds the callback passed to the constructor; the removal key is built from this object.
     */
    private final LocationCallback apiConstraints;

    RemoveCallbackOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, LocationCallback locationCallback) {
        super(apiClient);
        this.apiConstraints = locationCallback;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zzb(ListenerHolders.createListenerKey(this.apiConstraints, LocationCallback.class.getSimpleName()), new ListenerCallbackAdapter(this));
    }
}
