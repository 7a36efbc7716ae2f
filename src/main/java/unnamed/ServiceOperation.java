package unnamed;

/**
 * Registers a callback whose result code completes this operation.
 */
final class ServiceOperation extends ServiceOperationBase {
    ServiceOperation(DefaultServiceInvoker invoker, com.google.android.gms.common.api.k googleApiClient) {
        super(googleApiClient);
    }

    @Override
    protected final void b(com.google.android.gms.common.api.a.b apiClient) {
        ((ICommonService) ((CommonClient) apiClient).y()).registerCallback(new StatusResultCallback(this));
    }
}
