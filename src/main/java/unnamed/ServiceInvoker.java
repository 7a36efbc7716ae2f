/*
 * Entry point for the Common.API call; CommonApi.invoker holds the DefaultServiceInvoker
 * implementation.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface ServiceInvoker {
    PendingResult<Status> invoke(GoogleApiClient googleApiClient);
}
