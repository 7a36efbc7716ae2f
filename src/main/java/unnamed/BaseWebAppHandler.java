/*
 * Base for handlers tied to a WebBridge. The bridge is held through a weak reference, so a handler
 * alone does not keep it alive, and getActivity returns null once it has been collected.
 * Subclasses may override cleanUp.
 */
package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class BaseWebAppHandler {
    protected WeakReference<WebBridge> mWRWebAppBridge;

    public BaseWebAppHandler(WebBridge webAppBridge) {
        mWRWebAppBridge = new WeakReference<>(webAppBridge);
    }

    public Activity getActivity() {
        if (getWebAppBridge() != null) {
            return getWebAppBridge().getActivity();
        }

        return null;
    }

    public WebBridge getWebAppBridge() {
        return mWRWebAppBridge.get();
    }

    public void cleanUp() {
        // To be overridden.
    }
}
