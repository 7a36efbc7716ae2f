/*
 * Turns a bound custom tabs service binder into a session object for subclasses:
 * onServiceConnected wraps the binder and the component name and hands the result to the abstract
 * callback, while onServiceDisconnected is left for subclasses to implement.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;

public abstract class CustomTabsServiceConnection
        implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        onCustomTabsServiceConnected(name, new CustomTabsSessionImpl(ICustomTabsService.Stub.asInterface(service), name) {
        });
    }

    public abstract void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsSessionImpl customTabsSession);
}
