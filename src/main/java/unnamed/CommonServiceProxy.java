/*
 * Client-side binder proxy for ICommonService, used when the service is not local. Each method
 * packs its arguments into a Parcel and sends a numbered transaction.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;

public final class CommonServiceProxy extends zaa implements ICommonService {
    CommonServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.ICommonService");
    }

    @Override
    public final void registerCallback(ICommonCallbacks callbacks) throws RemoteException {
        // The callbacks object is written into the request parcel and sent with transaction code
        // 1, the only code this proxy sends.
        Parcel data = zaa();
        com.google.android.gms.internal.base.zac.zaa(data, callbacks);
        zac(1, data);
    }
}
