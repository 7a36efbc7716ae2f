/*
 * API call queued by DefaultServiceInvoker. When doExecute runs, it registers a
 * StatusResultCallback bound to this operation on the service, so the status code the service
 * reports becomes this call's Status result.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class ServiceOperation extends ServiceOperationBase {
    ServiceOperation(DefaultServiceInvoker invoker, GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    protected final void doExecute(Api.AnyClient apiClient) throws RemoteException {
        ((ICommonService) ((CommonClient) apiClient).getService()).registerCallback(new StatusResultCallback(this));
    }
}
