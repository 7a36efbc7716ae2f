package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.LocationRequest;

/**
 * Delivers updates through a pending intent; the result comes through the adapter.
 */
final class RequestIntentOperation
        extends LocationOperation {
    private final LocationRequest country;
    private final PendingIntent pendingIntent;

    RequestIntentOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, LocationRequest locationRequest, PendingIntent pendingIntent) {
        super(apiClient);
        this.country = locationRequest;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void b(b anyClient) {
        LocationServiceInterface locationServiceInterface = (LocationServiceInterface) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // The pending intent itself identifies these updates when they are later removed.
        locationServiceInterface.requestPendingIntentUpdates(this.country, this.pendingIntent, callback);
    }
}
