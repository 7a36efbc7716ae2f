package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.m;
import com.google.android.gms.location.f;

/**
 * Routes each location call through the client as a queued operation; each overload builds one
 * operation object and returns the pending result handed back by the client.
 */
public final class FusedLocationApiImpl
        implements com.google.android.gms.location.b {
    @Override
    public final m<Status> a(k apiClient, long interval, PendingIntent pendingIntent) {
        // The interval and intent are captured now and sent only when the operation runs against a
        // connected client.
        return apiClient.b(new IntervalRequestOperation(this, apiClient, interval, pendingIntent));
    }

    @Override
    public final m<Status> a(k apiClient, PendingIntent pendingIntent) {
        return apiClient.b(new RemoveIntentUpdatesOperation(this, apiClient, pendingIntent));
    }

    @Override
    public final m<Status> a(k apiClient, f listener, PendingIntent pendingIntent) {
        return apiClient.b(new RequestListenerUpdatesOperation(this, apiClient, listener, pendingIntent));
    }

    @Override
    public final m<Status> b(k apiClient, PendingIntent pendingIntent) {
        return apiClient.b(new RemoveListenerUpdatesOperation(this, apiClient, pendingIntent));
    }
}
