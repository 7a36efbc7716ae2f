/*
 * Unregisters a LocationListener by key. doExecute pairs the stored listener with
 * LocationListener's simple name, the type name both listener registration operations use, and
 * passes the key to the client's zza with a ListenerCallbackAdapter.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.LocationListener;

final class RemoveListenerOperation
        extends LocationOperation {
    /**
     * Holds the listener passed to the constructor; the removal key is built from it.
     */
    private final LocationListener settings;

    RemoveListenerOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, LocationListener locationListener) {
        super(apiClient);
        this.settings = locationListener;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zza(ListenerHolders.createListenerKey(this.settings, LocationListener.class.getSimpleName()), new ListenerCallbackAdapter(this));
    }
}
