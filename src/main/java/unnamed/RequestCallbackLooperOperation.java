package unnamed;

import android.os.Looper;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.internal.m;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.q;

/**
 * Registers a callback; the request is converted into the internal form first.
 */
final class RequestCallbackLooperOperation
        extends LocationOperation {
    private final Looper looper;
    private final LocationRequest country;
    private final q settings;

    RequestCallbackLooperOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, LocationRequest locationRequest, q locationCallback, Looper looper) {
        super(apiClient);
        this.country = locationRequest;
        this.settings = locationCallback;
        this.looper = looper;
    }

    @Override
    protected final void b(b anyClient) {
        LocationServiceInterface locationServiceInterface = (LocationServiceInterface) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // Only this path converts the request; the listener and intent paths send it as is.
        locationServiceInterface.requestCallbackLocationUpdates(LocationRequestConverter.convert(this.country), m.b(this.settings, LooperUtils.looperOrDefault(this.looper), q.class.getSimpleName()), callback);
    }
}
