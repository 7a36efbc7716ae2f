/*
 * Implements ActivityRecognitionApi by packing each call's arguments into a StatusResultOperation
 * subclass and handing it to GoogleApiClient.execute, which returns the PendingResult the caller
 * waits on. All four methods follow this pattern, and none of them touches the service directly;
 * the client calls live in each operation's doExecute.
 */
package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.ActivityTransitionRequest;

public final class FusedLocationApiImpl
        implements ActivityRecognitionApi {
    @Override
    public final PendingResult<Status> requestActivityUpdates(GoogleApiClient apiClient, long interval, PendingIntent pendingIntent) {
        return apiClient.execute(new IntervalRequestOperation(this, apiClient, interval, pendingIntent));
    }

    @Override
    public final PendingResult<Status> removeActivityUpdates(GoogleApiClient apiClient, PendingIntent pendingIntent) {
        return apiClient.execute(new RemoveIntentUpdatesOperation(this, apiClient, pendingIntent));
    }

    @Override
    public final PendingResult<Status> zza(GoogleApiClient apiClient, ActivityTransitionRequest listener, PendingIntent pendingIntent) {
        return apiClient.execute(new RequestListenerUpdatesOperation(this, apiClient, listener, pendingIntent));
    }

    @Override
    public final PendingResult<Status> zza(GoogleApiClient apiClient, PendingIntent pendingIntent) {
        return apiClient.execute(new RemoveListenerUpdatesOperation(this, apiClient, pendingIntent));
    }
}
