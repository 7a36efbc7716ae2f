package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class CommonServiceProxy extends com.google.android.gms.internal.base.a implements ICommonService {
    CommonServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.ICommonService");
    }

    @Override
    public final void registerCallback(ICommonCallbacks callbacks) {
        // The descriptor is written first by the base helper, then the callback binder is added.
        Parcel data = a();
        com.google.android.gms.internal.base.c.a(data, callbacks);
        // Transaction code 1 must match the code the service side expects for registerCallback.
        c(1, data);
    }
}
