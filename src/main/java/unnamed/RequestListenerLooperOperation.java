/*
 * Registers a LocationListener on a looper supplied by the caller. doExecute wraps the listener in
 * a ListenerHolder built from zzbm.zza(looper) and LocationListener's simple name. It then passes
 * the request, the holder and a ListenerCallbackAdapter to the client's zza.
 */
package unnamed;

import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.internal.location.zzbm;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

final class RequestListenerLooperOperation
        extends LocationOperation {
    private final LocationRequest country;
    private final Looper looper;
    private final LocationListener settings;

    RequestListenerLooperOperation(FusedLocationProviderApiImpl fusedLocationProviderApiImpl, GoogleApiClient apiClient, LocationRequest locationRequest, LocationListener locationListener, Looper looper) {
        super(apiClient);
        this.country = locationRequest;
        this.settings = locationListener;
        this.looper = looper;
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        zzaz locationServiceInterface = (zzaz) anyClient;
        ListenerCallbackAdapter callback = new ListenerCallbackAdapter(this);
        // Unlike RequestCallbackLooperOperation, the request goes to the client as it is, without
        // zzbd.zza.
        locationServiceInterface.zza(this.country, ListenerHolders.createListenerHolder(settings, zzbm.zza(looper), LocationListener.class.getSimpleName()), callback);
    }
}
