/*
 * Logs failures of the attestation request; it stores nothing and starts nothing.
 */
package com.allara.teamwork.ui.restriction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

import unnamed.DebugLog;

final class DeviceCompatibilityFailureLogger implements OnFailureListener {
    public static final DeviceCompatibilityFailureLogger INSTANCE = new DeviceCompatibilityFailureLogger();

    private DeviceCompatibilityFailureLogger() {
    }

    @Override
    public final void onFailure(Exception exception) {
        // ApiException is logged together with the exception itself; any other failure logs only
        // its message text.
        if (exception instanceof ApiException) {
            DebugLog.logError("DeviceCompatibilityActivity", "Google api exception", exception);
            return;
        }
        DebugLog.logError("DeviceCompatibilityActivity", "Error: " + exception.getMessage());
    }
}
