package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolylineDelegateStub
        extends PolylineDelegateBase
        implements PolylineDelegate {
    /**
     * Null binder gives null; a same-process binder is used directly, otherwise a proxy wraps it.
     */
    public static PolylineDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
        return queryLocalInterface instanceof PolylineDelegate ? (PolylineDelegate) queryLocalInterface : new PolylineDelegateProxy(iBinder);
    }

    protected PolylineDelegateStub() {
        super(null);
    }
}
