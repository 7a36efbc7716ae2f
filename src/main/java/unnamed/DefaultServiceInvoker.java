/*
 * Runs the Common.API call by handing a new ServiceOperation to the client's execute. The returned
 * PendingResult completes with the Status that the service reports.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class DefaultServiceInvoker implements ServiceInvoker {
    @Override
    public final PendingResult<Status> invoke(GoogleApiClient googleApiClient) {
        return googleApiClient.execute(new ServiceOperation(this, googleApiClient));
    }
}
