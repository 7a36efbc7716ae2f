package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.s;

/**
 * Removes updates tied to a pending intent and reports success at once after the call.
 */
final class RemoveIntentUpdatesOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;

    RemoveIntentUpdatesOperation(FusedLocationApiImpl apiImpl, k apiClient, PendingIntent pendingIntent) {
        super(apiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).removeIntentUpdates(this.pendingIntent);
        // Success here only means the removal request was sent without an exception.
        b((s) Status.a);
    }
}
