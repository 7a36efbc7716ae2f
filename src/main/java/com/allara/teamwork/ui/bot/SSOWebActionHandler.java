/*
 * Handles quick-action and close requests that arrive from the SSO web bridge. A quick action is
 * parsed into a BotAction and handed to the BotActionController given at construction, and then
 * the page is answered through its callback. Closing finishes the activity the handler reports.
 */
package com.allara.teamwork.ui.bot;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BotAction;
import unnamed.BridgeActionsHandler;
import unnamed.DebugLog;
import unnamed.SSOBridgeInterface;

public final class SSOWebActionHandler extends BridgeActionsHandler {
    private final String LOG_TAG = "HABWebActionsHandler";
    private final BotActionController botActionController;

    public SSOWebActionHandler(WeakReference<SSOBridgeInterface> mBridgeInterface, BotActionController botActionHandler) {
        super(mBridgeInterface);
        this.botActionController = botActionHandler;
    }

    @Override
    public void runQuickAction(JSONObject options) {
        // Without an activity the request is dropped, and no callback is sent back to the page.
        if (getActivity() == null) {
            return;
        }
        try {
            DebugLog.logInfo(this.LOG_TAG, "SSO Bridge Call: runQuickAction(options: JSONObject)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The work is posted to a Handler bound to the calling thread's Looper, so it runs
            // after this method returns, and that thread must have a Looper.
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    JSONObject params = options.optJSONObject("params");
                    BotAction uiStyle = BotAction.UiStyleValues.fromJson(params);
                    if (uiStyle != null) {
                        BotActionController controller = botActionController;
                        if (controller != null) {
                            controller.performAction(uiStyle);
                        }
                    }
                    String callback = options.optString("callback");
                    if (callback != null) {
                        // The bridge is held weakly, so the callback is skipped once it has been
                        // collected. Otherwise it receives runQuickAction, the callback string, 0
                        // and an empty JSON object.
                        SSOBridgeInterface bridgeInterface = getMBridgeInterface().get();
                        if (bridgeInterface != null) {
                            bridgeInterface.callFunctionCallback("runQuickAction", callback, Integer.valueOf(0), new JSONObject());
                        }
                    }
                }
            });
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void closeWebView() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
