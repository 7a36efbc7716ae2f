/*
 * Base for zzz binder stubs. asInterface turns a binder into a zzz, returning the in-process
 * object when one answers to the descriptor and otherwise wrapping the binder in
 * PolylineDelegateProxy. The constructor passes the same descriptor string to zzb.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.maps.zzb;
import com.google.android.gms.internal.maps.zzz;

public abstract class PolylineDelegateStub
        extends zzb
        implements zzz {
    public static zzz asInterface(IBinder iBinder) {
        if (iBinder == null) {
            // A null binder gives null, not a proxy.
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
        return queryLocalInterface instanceof zzz ? (zzz) queryLocalInterface : new PolylineDelegateProxy(iBinder);
    }

    protected PolylineDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }
}
