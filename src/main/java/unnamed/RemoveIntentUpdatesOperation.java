/*
 * Removes activity updates for a PendingIntent. doExecute passes the intent to the client's zzb
 * and, if that call returns, reports success.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzaz;

final class RemoveIntentUpdatesOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;

    RemoveIntentUpdatesOperation(FusedLocationApiImpl apiImpl, GoogleApiClient apiClient, PendingIntent pendingIntent) {
        super(apiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zzb(this.pendingIntent);
        // Set only after zzb returns without throwing.
        setResult((Result) Status.RESULT_SUCCESS);
    }
}
