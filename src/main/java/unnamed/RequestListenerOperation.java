package unnamed;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.internal.m;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.r;

/**
 * Registers a listener without an explicit looper; delivery uses the default looper.
 */
final class RequestListenerOperation
        extends LocationOperation {
    private final LocationRequest country;
    private final r settings;

    RequestListenerOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, LocationRequest locationRequest, r locationListener) {
        super(apiClient);
        this.country = locationRequest;
        this.settings = locationListener;
    }

    @Override
    protected final void b(b anyClient) {
        LocationServiceInterface locationServiceInterface = (LocationServiceInterface) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // The listener is wrapped with a looper and its type name as the key; removal must use the
        // same name.
        locationServiceInterface.requestListenerLocationUpdates(this.country, m.b(this.settings, LooperUtils.defaultLooper(), r.class.getSimpleName()), callback);
    }
}
