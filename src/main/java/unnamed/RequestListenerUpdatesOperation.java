/*
 * Carries an ActivityTransitionRequest and a PendingIntent for FusedLocationApiImpl. doExecute
 * passes both to the client's zza along with this operation, and unlike IntervalRequestOperation
 * it sets no result itself.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.ActivityTransitionRequest;

final class RequestListenerUpdatesOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;
    /**
     * Holds the ActivityTransitionRequest passed as the constructor's third argument.
     */
    private final ActivityTransitionRequest listener;

    RequestListenerUpdatesOperation(FusedLocationApiImpl apiImpl, GoogleApiClient apiClient, ActivityTransitionRequest iRefreshTypeListener, PendingIntent pendingIntent) {
        super(apiClient);
        this.listener = iRefreshTypeListener;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zza(this.listener, this.pendingIntent, this);
    }
}
