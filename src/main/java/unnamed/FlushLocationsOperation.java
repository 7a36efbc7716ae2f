/*
 * Built by FusedLocationProviderApiImpl.flushLocations. doExecute calls the client's zza with only
 * a ListenerCallbackAdapter wrapping this operation, and sets no result itself.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.location.zzaj;
import com.google.android.gms.internal.location.zzaz;

final class FlushLocationsOperation
        extends LocationOperation {
    FlushLocationsOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient) {
        super(apiClient);
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zza((zzaj) new ListenerCallbackAdapter(this));
    }
}
