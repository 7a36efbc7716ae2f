package unnamed;

import com.google.android.gms.common.api.Status;

/**
 * Turns the raw status code from the service into a Status for the pending result.
 */
final class StatusResultCallback extends NoOpCallback {
    private final com.google.android.gms.common.api.internal.d.b<Status> callback;

    public StatusResultCallback(com.google.android.gms.common.api.internal.d.b<Status> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResult(int statusCode) {
        this.callback.a(new Status(statusCode));
    }
}
