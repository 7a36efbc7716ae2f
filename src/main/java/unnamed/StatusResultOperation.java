package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.s;
import com.google.android.gms.location.a.a_2;

/**
 * Base for the operations above; each yields a bare Status as its result.
 */
abstract class StatusResultOperation extends a_2 {
    public StatusResultOperation(k apiClient) {
        super(apiClient);
    }

    // The failure result is the status itself.
    @Override
    public s b(Status status) {
        return status;
    }
}
