package unnamed;

import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.s;

/**
 * Pushes a mock location and reports success right after the call.
 */
final class SetMockLocationOperation
        extends LocationOperation {
    private final Location country;

    SetMockLocationOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, Location location) {
        super(apiClient);
        this.country = location;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).setMockLocation(this.country);
        // Success reflects only that the call did not throw, not that the location was accepted.
        b((s) Status.a);
    }
}
