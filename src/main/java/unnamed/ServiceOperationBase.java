package unnamed;

import com.google.android.gms.common.api.Status;

abstract class ServiceOperationBase extends ApiOperation {
    public ServiceOperationBase(com.google.android.gms.common.api.k googleApiClient) {
        super(googleApiClient);
    }

    /**
     * A failure Status is returned as the result itself.
     */
    @Override
    public com.google.android.gms.common.api.s b(Status status) {
        return status;
    }
}
