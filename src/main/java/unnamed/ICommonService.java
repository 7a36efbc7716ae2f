/*
 * Binder interface of the common service; registerCallback hands it an ICommonCallbacks to report
 * a result to.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICommonService extends IInterface {
    void registerCallback(ICommonCallbacks iCommonCallbacks) throws RemoteException;
}
