/*
 * Receiving side of the ICommonCallbacks binder interface: incoming transactions are unpacked here
 * and forwarded to onResult, which subclasses supply.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.internal.base.zab;

public abstract class CommonCallbacksStub extends zab implements ICommonCallbacks {
    public CommonCallbacksStub() {
        super("com.google.android.gms.common.internal.service.ICommonCallbacks");
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        // Only transaction code 1 is handled, and any other code is reported as not handled.
        if (code != 1) {
            return false;
        }
        // Code 1 carries one int, which goes to onResult before the reply is marked as having no
        // exception.
        onResult(in.readInt());
        out.writeNoException();
        return true;
    }
}
