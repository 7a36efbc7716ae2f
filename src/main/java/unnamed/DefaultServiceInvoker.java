package unnamed;

import com.google.android.gms.common.api.Status;

public final class DefaultServiceInvoker implements ServiceInvoker {
    @Override
    public final com.google.android.gms.common.api.m<Status> invoke(com.google.android.gms.common.api.k googleApiClient) {
        // The operation is handed to the client, which runs it once connected.
        return googleApiClient.b(new ServiceOperation(this, googleApiClient));
    }
}
