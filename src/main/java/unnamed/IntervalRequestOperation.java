package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.s;

/**
 * Reports success as soon as the service call returns without throwing, instead of waiting for a
 * reply from the service.
 */
final class IntervalRequestOperation extends StatusResultOperation {
    private final PendingIntent pendingIntent;
    private final long interval;

    IntervalRequestOperation(FusedLocationApiImpl apiImpl, k apiClient, long interval, PendingIntent pendingIntent) {
        super(apiClient);
        this.interval = interval;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).requestIntervalUpdates(this.interval, this.pendingIntent);
        // Success is set right after the call; if the call throws, this line is never reached.
        b((s) Status.a);
    }
}
