/*
 * Passes the mock-mode flag to the client's zza for FusedLocationProviderApiImpl.setMockMode and
 * reports success after the call returns.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzaz;

final class SetMockModeOperation
        extends LocationOperation {
    private final boolean mockMode;

    SetMockModeOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, boolean mockMode) {
        super(apiClient);
        this.mockMode = mockMode;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zza(this.mockMode);
        // Reached only when the call returned; a thrown RemoteException leaves doExecute before
        // this line.
        setResult((Result) Status.RESULT_SUCCESS);
    }
}
