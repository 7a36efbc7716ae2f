package unnamed;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.internal.m;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.r;

/**
 * Unregisters a listener by its type-named key.
 */
final class RemoveListenerOperation
        extends LocationOperation {
    private final r settings;

    RemoveListenerOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, r locationListener) {
        super(apiClient);
        this.settings = locationListener;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).removeListenerLocationUpdates(m.a(this.settings, r.class.getSimpleName()), new ListenerCallbackAdapter(this));
    }
}
