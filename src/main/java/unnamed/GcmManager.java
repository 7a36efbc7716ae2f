/*
 * Checks whether Google Play services can be used and caches the outcome. A user-resolvable error
 * counts as Disabled, any other error as Unsupport, and success as Enabled. getStatus returns the
 * last cached value, which is null until checkStatus has run.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GcmManager {

    public enum GcmStatus {
        Enabled,
        Disabled,
        Unsupport,
    }

    /**
     * Shared by all callers; each checkStatus call replaces it.
     */
    private static GcmStatus currentStatus;

    public static GcmStatus checkStatus(Context context) {
        GoogleApiAvailability googleApiAvailability
                = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(result)) {
                currentStatus = GcmStatus.Disabled;
                DebugLog.logWarning("GCMManager", "Google Play Service is disabled.");
                return currentStatus;
            } else {
                currentStatus = GcmStatus.Unsupport;
                DebugLog.logWarning("GCMManager", "Google Play Service is not supported");
                return currentStatus;
            }
        }

        currentStatus = GcmStatus.Enabled;
        return currentStatus;
    }

    public static GcmStatus getStatus() {
        return currentStatus;
    }
}
