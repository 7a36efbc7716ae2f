package unnamed;

import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;

/**
 * Asks the service to flush batched locations; the adapter sets the result on reply.
 */
final class FlushLocationsOperation
        extends LocationOperation {
    FlushLocationsOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient) {
        super(apiClient);
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).flushLocations((FusedLocationCallbackInterface) new ListenerCallbackAdapter(this));
    }
}
