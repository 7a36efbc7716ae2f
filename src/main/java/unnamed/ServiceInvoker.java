package unnamed;

import com.google.android.gms.common.api.Status;

/**
 * Runs one service call through a client and returns a pending Status result.
 */
public interface ServiceInvoker {
    com.google.android.gms.common.api.m<Status> invoke(com.google.android.gms.common.api.k googleApiClient);
}
