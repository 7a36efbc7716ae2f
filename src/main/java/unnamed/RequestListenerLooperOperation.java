package unnamed;

import android.os.Looper;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.internal.m;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.r;

/**
 * Registers a listener on a given looper, falling back to a default when none is set.
 */
final class RequestListenerLooperOperation
        extends LocationOperation {
    private final LocationRequest country;
    private final Looper looper;
    private final r settings;

    RequestListenerLooperOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, LocationRequest locationRequest, r locationListener, Looper looper) {
        super(apiClient);
        this.country = locationRequest;
        this.settings = locationListener;
        this.looper = looper;
    }

    @Override
    protected final void b(b anyClient) {
        LocationServiceInterface locationServiceInterface = (LocationServiceInterface) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // The registration key uses the listener type name, which removal must reuse.
        locationServiceInterface.requestListenerLocationUpdates(this.country, m.b(settings, LooperUtils.looperOrDefault(looper), r.class.getSimpleName()), callback);
    }
}
