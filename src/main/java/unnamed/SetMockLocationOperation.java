/*
 * Passes one Location to the client's zza for FusedLocationProviderApiImpl.setMockLocation and
 * reports success once that call returns.
 */
package unnamed;

import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzaz;

final class SetMockLocationOperation
        extends LocationOperation {
    private final Location country;

    SetMockLocationOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, Location location) {
        super(apiClient);
        this.country = location;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zza(this.country);
        // Skipped when zza throws RemoteException, so success means the call completed.
        setResult((Result) Status.RESULT_SUCCESS);
    }
}
