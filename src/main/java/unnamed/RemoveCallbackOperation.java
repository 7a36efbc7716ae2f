package unnamed;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.internal.m;
import com.google.android.gms.common.api.k;
import com.google.android.gms.location.q;

/**
 * Unregisters a callback by the key built from the object and its type name.
 */
final class RemoveCallbackOperation
        extends LocationOperation {
    private final q apiConstraints;

    RemoveCallbackOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, q locationCallback) {
        super(apiClient);
        this.apiConstraints = locationCallback;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).removeCallbackUpdates(m.a(this.apiConstraints, q.class.getSimpleName()), new ListenerCallbackAdapter(this));
    }
}
