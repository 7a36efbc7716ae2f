/*
 * Base for Common.API operations whose result type is Status. When the call fails, the failure
 * Status itself is returned as the result.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

abstract class ServiceOperationBase extends ApiOperation {
    public ServiceOperationBase(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public Result createFailedResult(Status status) {
        return status;
    }
}
