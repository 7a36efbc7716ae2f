package unnamed;

import android.os.IInterface;

/**
 * Gives holders access to the bound service without exposing the whole client.
 */
final class ConnectionHolderImpl
        implements ConnectionHolder {
    private final LocationServiceClient client;

    ConnectionHolderImpl(LocationServiceClient locationServiceClient) {
        this.client = locationServiceClient;
    }

    @Override
    public final IInterface getService() {
        return (LocationManagerServiceInterface) this.client.y();
    }

    @Override
    public final void checkConnected() {
        // Throws or fails through the client if it is not connected; call before getService.
        this.client.x();
    }
}
