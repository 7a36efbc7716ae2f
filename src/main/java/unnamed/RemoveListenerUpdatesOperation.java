package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;

/**
 * Result comes back through this operation, which the service call receives as the reply target.
 */
final class RemoveListenerUpdatesOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;

    RemoveListenerUpdatesOperation(FusedLocationApiImpl apiImpl, k apiClient, PendingIntent pendingIntent) {
        super(apiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).removeListenerUpdates(this.pendingIntent, this);
    }
}
