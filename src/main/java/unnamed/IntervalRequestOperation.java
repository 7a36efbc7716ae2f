/*
 * Carries an interval and a PendingIntent for FusedLocationApiImpl.requestActivityUpdates.
 * doExecute passes both to the client's zza and then reports success.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzaz;

final class IntervalRequestOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;
    private final long interval;

    IntervalRequestOperation(FusedLocationApiImpl apiImpl, GoogleApiClient apiClient, long interval, PendingIntent pendingIntent) {
        super(apiClient);
        this.interval = interval;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((zzaz) anyClient).zza(this.interval, this.pendingIntent);
        // Reached only if the client call returned; a RemoteException skips this line and leaves
        // doExecute, so no success status is set for a failed call.
        setResult((Result) Status.RESULT_SUCCESS);
    }
}
