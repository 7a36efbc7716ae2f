/*
 * Shared base for the activity recognition operations built by FusedLocationApiImpl; it passes the
 * GoogleApiClient on to ActivityRecognition.zza.
 */
package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.location.ActivityRecognition;

abstract class StatusResultOperation extends ActivityRecognition.zza {
    public StatusResultOperation(GoogleApiClient apiClient) {
        super(apiClient);
    }

    // The failure result is the status itself.
    @Override
    public Result createFailedResult(Status status) {
        return status;
    }
}
