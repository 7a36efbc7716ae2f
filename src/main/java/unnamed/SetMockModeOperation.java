package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a.b;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.s;

/**
 * Toggles mock mode and reports success once the call returns without throwing.
 */
final class SetMockModeOperation
        extends LocationOperation {
    private final boolean mockMode;

    SetMockModeOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, k apiClient, boolean mockMode) {
        super(apiClient);
        this.mockMode = mockMode;
    }

    @Override
    protected final void b(b anyClient) {
        ((LocationServiceInterface) anyClient).setMockMode(this.mockMode);
        // Success is set only after setMockMode returns; an exception skips it.
        b((s) Status.a);
    }
}
