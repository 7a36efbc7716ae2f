/*
 * Implements FusedLocationProviderApi in two styles. getLastLocation and getLocationAvailability
 * fetch the zzaz client through LocationServices.zza and query it on the calling thread, turning
 * any exception from that query into null. Every other method builds a LocationOperation subclass
 * holding its arguments and returns the PendingResult from GoogleApiClient.execute. Registrations
 * and removals of the same LocationCallback or LocationListener are paired through listener keys
 * built inside those operations.
 */
package unnamed;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

@VisibleForTesting
public final class FusedLocationProviderApiImpl
        implements FusedLocationProviderApi {
    @Override
    public final Location getLastLocation(GoogleApiClient apiClient) {
        zzaz client = LocationServices.zza(apiClient);
        // The LocationServices.zza lookup above sits outside the try, so a failure there
        // propagates; only the client's own call is caught.
        try {
            return client.getLastLocation();
        } catch (Exception e) {
            // Any exception, checked or runtime, becomes null, so a null result may come from a
            // failed query as well as from the client.
            return null;
        }
    }

    @Override
    public final PendingResult<Status> removeLocationUpdates(GoogleApiClient apiClient, PendingIntent pendingIntent) {
        return apiClient.execute(new PendingIntentOperation(this, apiClient, pendingIntent));
    }

    @Override
    public final PendingResult<Status> setMockLocation(GoogleApiClient apiClient, Location location) {
        return apiClient.execute(new SetMockLocationOperation(this, apiClient, location));
    }

    @Override
    public final PendingResult<Status> requestLocationUpdates(GoogleApiClient apiClient, LocationRequest locationRequest, PendingIntent pendingIntent) {
        return apiClient.execute(new RequestIntentOperation(this, apiClient, locationRequest, pendingIntent));
    }

    @Override
    public final PendingResult<Status> requestLocationUpdates(GoogleApiClient apiClient, LocationRequest locationRequest, LocationCallback locationCallback, Looper looper) {
        // The looper goes to RequestCallbackLooperOperation, which passes it through zzbm.zza into
        // the listener holder.
        return apiClient.execute(new RequestCallbackLooperOperation(this, apiClient, locationRequest, locationCallback, looper));
    }

    @Override
    public final PendingResult<Status> requestLocationUpdates(GoogleApiClient apiClient, LocationRequest locationRequest, LocationListener locationListener) {
        // This overload takes no looper, so the calling thread must have one.
        // Preconditions.checkNotNull throws NullPointerException with this message when
        // Looper.myLooper() is null, for example on a plain worker thread that never called
        // Looper.prepare().
        Preconditions.checkNotNull(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
        return apiClient.execute(new RequestListenerOperation(this, apiClient, locationRequest, locationListener));
    }

    @Override
    public final PendingResult<Status> requestLocationUpdates(GoogleApiClient apiClient, LocationRequest locationRequest, LocationListener locationListener, Looper looper) {
        return apiClient.execute(new RequestListenerLooperOperation(this, apiClient, locationRequest, locationListener, looper));
    }

    @Override
    public final PendingResult<Status> removeLocationUpdates(GoogleApiClient apiClient, LocationCallback locationCallback) {
        // Removal matches a registration by listener key, not by request. RemoveCallbackOperation
        // builds that key from the same callback object and the same type name that
        // RequestCallbackLooperOperation uses.
        return apiClient.execute(new RemoveCallbackOperation(this, apiClient, locationCallback));
    }

    @Override
    public final PendingResult<Status> removeLocationUpdates(GoogleApiClient apiClient, LocationListener locationListener) {
        // Both listener registration operations and RemoveListenerOperation tag the listener with
        // LocationListener's simple name, so registrations made with or without a looper use the
        // same type name for removal.
        return apiClient.execute(new RemoveListenerOperation(this, apiClient, locationListener));
    }

    @Override
    public final PendingResult<Status> setMockMode(GoogleApiClient apiClient, boolean mockMode) {
        return apiClient.execute(new SetMockModeOperation(this, apiClient, mockMode));
    }

    @Override
    public final LocationAvailability getLocationAvailability(GoogleApiClient apiClient) {
        // Follows the same lookup-then-query pattern as getLastLocation: errors from the client's
        // zza come back as null, while errors from LocationServices.zza propagate.
        zzaz client = LocationServices.zza(apiClient);
        try {
            return client.zza();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final PendingResult<Status> flushLocations(GoogleApiClient apiClient) {
        return apiClient.execute(new FlushLocationsOperation(this, apiClient));
    }
}
