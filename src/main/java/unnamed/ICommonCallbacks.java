/*
 * Binder callback interface that the common service calls with an int status code.
 */
package unnamed;

import android.os.IInterface;

public interface ICommonCallbacks extends IInterface {
    void onResult(int i);
}
