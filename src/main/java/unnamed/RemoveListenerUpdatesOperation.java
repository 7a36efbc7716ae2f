/*
 * Built by FusedLocationApiImpl's PendingIntent-only zza. doExecute passes the PendingIntent and
 * this operation itself to the client's zza, and sets no result here.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.location.zzaz;

final class RemoveListenerUpdatesOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;

    RemoveListenerUpdatesOperation(FusedLocationApiImpl apiImpl, GoogleApiClient apiClient, PendingIntent pendingIntent) {
        super(apiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zza(this.pendingIntent, this);
    }
}
