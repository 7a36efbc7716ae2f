package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.f;

/**
 * Unlike the interval request, this passes itself to the service so the reply, not this method,
 * sets the result.
 */
final class RequestListenerUpdatesOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;
    private final f listener;

    RequestListenerUpdatesOperation(FusedLocationApiImpl apiImpl, k apiClient, f iRefreshTypeListener, PendingIntent pendingIntent) {
        super(apiClient);
        this.listener = iRefreshTypeListener;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).requestListenerUpdates(this.listener, this.pendingIntent, this);
    }
}
