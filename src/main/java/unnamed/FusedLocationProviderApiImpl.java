package unnamed;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.m;
import com.google.android.gms.common.internal.ae;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.i;
import com.google.android.gms.location.q;
import com.google.android.gms.location.r;
import com.google.android.gms.location.s;

/**
 * Entry point for fused location calls; reads run synchronously and changes are queued as
 * operations.
 */
@com.google.android.gms.common.util.ad
public final class FusedLocationProviderApiImpl
        implements i {
    @Override
    public final Location a(k apiClient) {
        // Resolves the connected location client from the API client for a direct synchronous
        // read.
        LocationServiceInterface client = s.a(apiClient);
        try {
            return client.getLastLocation();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final m<Status> a(k apiClient, PendingIntent pendingIntent) {
        return apiClient.b(new PendingIntentOperation(this, apiClient, pendingIntent));
    }

    @Override
    public final m<Status> a(k apiClient, Location location) {
        return apiClient.b(new SetMockLocationOperation(this, apiClient, location));
    }

    @Override
    public final m<Status> a(k apiClient, LocationRequest locationRequest, PendingIntent pendingIntent) {
        return apiClient.b(new RequestIntentOperation(this, apiClient, locationRequest, pendingIntent));
    }

    @Override
    public final m<Status> a(k apiClient, LocationRequest locationRequest, q locationCallback, Looper looper) {
        return apiClient.b(new RequestCallbackLooperOperation(this, apiClient, locationRequest, locationCallback, looper));
    }

    @Override
    public final m<Status> a(k apiClient, LocationRequest locationRequest, r locationListener) {
        // With no looper given, callbacks need the calling thread's looper, so this call fails at
        // once on a thread without one.
        ae.a(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
        // The listener will be tied to the default looper when the operation runs.
        return apiClient.b(new RequestListenerOperation(this, apiClient, locationRequest, locationListener));
    }

    @Override
    public final m<Status> a(k apiClient, LocationRequest locationRequest, r locationListener, Looper looper) {
        // A given looper can be null; the operation falls back to a default looper then.
        return apiClient.b(new RequestListenerLooperOperation(this, apiClient, locationRequest, locationListener, looper));
    }

    @Override
    public final m<Status> a(k apiClient, q locationCallback) {
        // Removal finds the listener by its key, so the same callback object used to register must
        // be passed.
        return apiClient.b(new RemoveCallbackOperation(this, apiClient, locationCallback));
    }

    @Override
    public final m<Status> a(k apiClient, r locationListener) {
        return apiClient.b(new RemoveListenerOperation(this, apiClient, locationListener));
    }

    @Override
    public final m<Status> a(k apiClient, boolean mockMode) {
        return apiClient.b(new SetMockModeOperation(this, apiClient, mockMode));
    }

    @Override
    public final LocationAvailability b(k apiClient) {
        LocationServiceInterface client = s.a(apiClient);
        try {
            return client.getLocationAvailability();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final m<Status> c(k apiClient) {
        // The flush result arrives through the callback adapter, not synchronously.
        return apiClient.b(new FlushLocationsOperation(this, apiClient));
    }
}
