/*
 * Registers a LocationCallback with a LocationRequest and a looper. doExecute converts the request
 * with zzbd.zza and wraps the callback in a ListenerHolder tagged with LocationCallback's simple
 * name. It then hands both to the client's zza together with a ListenerCallbackAdapter wrapping
 * this operation.
 */
package unnamed;

import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.internal.location.zzbd;
import com.google.android.gms.internal.location.zzbm;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

final class RequestCallbackLooperOperation
        extends LocationOperation {
    private final Looper looper;
    private final LocationRequest country;
    private final LocationCallback settings;

    RequestCallbackLooperOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, LocationRequest locationRequest, LocationCallback locationCallback, Looper looper) {
        super(apiClient);
        this.country = locationRequest;
        this.settings = locationCallback;
        this.looper = looper;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        zzaz locationServiceInterface = (zzaz) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // The tag must stay LocationCallback's simple name, because RemoveCallbackOperation builds
        // its removal key from the same callback and that same name.
        locationServiceInterface.zza(zzbd.zza(this.country), ListenerHolders.createListenerHolder(this.settings, zzbm.zza(this.looper), LocationCallback.class.getSimpleName()), callback);
    }
}
