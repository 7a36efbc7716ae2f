/*
 * Bridges the service callback to a pending result. Each onResult code is wrapped in a Status and
 * set on the holder, which is the ServiceOperation that registered this callback.
 */
package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

final class StatusResultCallback extends NoOpCallback {
    private final BaseImplementation.ResultHolder<Status> callback;

    public StatusResultCallback(BaseImplementation.ResultHolder<Status> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResult(int statusCode) {
        this.callback.setResult(new Status(statusCode));
    }
}
