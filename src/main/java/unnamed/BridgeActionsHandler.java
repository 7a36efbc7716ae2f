/*
 * Base for objects exposed to a web page that answer bridge requests using data from an
 * SSOBridgeInterface held only weakly. Each getter method reads values from that interface and
 * packs them into a JSONObject. It then hands them back through callFunctionCallback with the
 * request name, the caller's "callback" option and error code 0. Subclasses supply the quick
 * action and close behaviour. If the interface has been garbage-collected, every request does
 * nothing and the page gets no reply.
 */
package unnamed;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BridgeActionsHandler {
    /**
     * Instantiates a new Bridge actions handler.
     *
     * @param mBridgeInterface the m bridge interface
     */
    public BridgeActionsHandler(@NonNull WeakReference<SSOBridgeInterface> mBridgeInterface) {
        // Rejects a null reference holder with an exception; the referent itself may still be
        // null, or become null later.
        Intrinsics.checkParameterIsNotNull(mBridgeInterface, "mBridgeInterface");
        this.mBridgeInterface = mBridgeInterface;
    }

    /**
     * Gets activity.
     *
     * @return the activity
     */
    @Nullable
    public final Activity getActivity() {
        // Resolved fresh on each call, so this is null once the interface has been collected or
        // when it reports no activity.
        SSOBridgeInterface activity = this.mBridgeInterface.get();
        return activity != null?activity.getMActivity():null;
    }

    /**
     * Run quick action.
     *
     * @param options the options
     */
    @JavascriptInterface
    public abstract void runQuickAction(@NonNull JSONObject options);

    /**
     * Close web view.
     */
    @JavascriptInterface
    public abstract void closeWebView();

    /**
     * Gets version.
     *
     * @param options the options
     *
     * @throws JSONException the json exception
     */
    @JavascriptInterface
    public final void getVersion(@NonNull JSONObject options) throws JSONException {
        Intrinsics.checkParameterIsNotNull(options, "options");
        SSOBridgeInterface mInterface = this.mBridgeInterface.get();
        // A cleared weak reference ends the request without any callback.
        if(mInterface != null) {
            String version = mInterface.getVersion();
            // The JavaScript side names its reply function in the "callback" option, and that name
            // is passed through unchanged.
            String callbackFunName = options.optString("callback");
            if(callbackFunName != null) {
                JSONObject result = new JSONObject();
                result.put("version", version);
                // The first argument identifies which request is being answered; it travels with
                // the reply function name and error code 0.
                mInterface.callFunctionCallback("getVersion", callbackFunName, Integer.valueOf(0), result);
            }

        }
    }

    /**
     * Gets user info.
     *
     * @param options the options
     *
     * @throws JSONException the json exception
     */
    @JavascriptInterface
    public final void getUserInfo(@NonNull JSONObject options) throws JSONException {
        Intrinsics.checkParameterIsNotNull(options, "options");
        SSOBridgeInterface mInterface = this.mBridgeInterface.get();
        if(mInterface != null) {
            // The reply object carries the keys tbId, displayName and profilePic, filled from
            // these three reads.
            int tbId = mInterface.getTbId();
            String displayName = mInterface.getDisplayName();
            String profilePic = mInterface.getProfilePic();
            String callbackFunName = options.optString("callback");
            if(callbackFunName != null) {
                JSONObject result = new JSONObject();
                result.put("tbId", tbId);
                result.put("displayName", displayName);
                result.put("profilePic", profilePic);
                mInterface.callFunctionCallback("getUserInfo", callbackFunName, Integer.valueOf(0), result);
            }

        }
    }

    /**
     * Gets credential.
     *
     * @param options the options
     *
     * @throws JSONException the json exception
     */
    @JavascriptInterface
    public final void getCredential(@NonNull JSONObject options) throws JSONException {
        Intrinsics.checkParameterIsNotNull(options, "options");
        SSOBridgeInterface mInterface = this.mBridgeInterface.get();
        if(mInterface != null) {
            // The reply carries appKey and appToken as the interface reports them at the moment of
            // the request.
            String appKey = mInterface.getAppKey();
            String appToken = mInterface.getAppToken();
            String callbackFunName = options.optString("callback");
            if(callbackFunName != null) {
                JSONObject result = new JSONObject();
                result.put("appKey", appKey);
                result.put("appToken", appToken);
                mInterface.callFunctionCallback("getCredential", callbackFunName, Integer.valueOf(0), result);
            }

        }
    }

    /**
     * Clean up.
     */
    public void cleanUp() {
    }

    /**
     * Gets m bridge interface.
     *
     * @return the m bridge interface
     */
    @NonNull
    protected final WeakReference<SSOBridgeInterface> getMBridgeInterface() {
        // Subclasses get the same weak reference, so they must also handle get() returning null.
        return this.mBridgeInterface;
    }

    /**
     * Weak so that this handler does not keep the bridge interface, or anything it references,
     * alive.
     */
    @NonNull
    private final WeakReference<SSOBridgeInterface> mBridgeInterface;
}
