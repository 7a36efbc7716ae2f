/*
 * Adapts LocationServiceClient to the zzbj interface by forwarding both calls to the client passed
 * in. LocationServiceClient creates one in a field initializer and passes itself.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.IInterface;

import com.google.android.gms.internal.location.zzao;
import com.google.android.gms.internal.location.zzbj;

final class ConnectionHolderImpl
        implements zzbj {
    private final LocationServiceClient client;

    ConnectionHolderImpl(LocationServiceClient locationServiceClient) {
        this.client = locationServiceClient;
    }

    @Override
    public final IInterface getService() throws DeadObjectException {
        // GmsClient.getService returns the interface that
        // LocationServiceClient.createServiceInterface built from the service binder, so this cast
        // relies on that interface being a zzao.
        return (zzao) this.client.getService();
    }

    @Override
    public final void checkConnected() {
        this.client.checkConnected();
    }
}
