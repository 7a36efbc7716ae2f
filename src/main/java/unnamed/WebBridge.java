/*
 * Connects a page in a WebView with a native BaseWebAppHandler. injectScript adds the bridge
 * script, read once from the app's assets, to the page's head. The page then calls callFunction,
 * which parses the JSON argument and invokes the handler method of that name by reflection on the
 * UI thread. Results and events go back by running JavaScript in the page: invokeCallback and
 * dispatchCallback call functions under _TW.WebContext, and triggerEvent calls
 * _TW.AppContext.triggerEvent. A handler must be set before the page calls in.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebBridge {
    private static final String SCRIPT_ASSET_NAME = "tw-hybrid-app-bridge-android-min.js";
    private static final String BRIDGE_NAME = "twhybridappbridge";

    /**
     * Static, so all bridges share it and the asset is read only until one read succeeds.
     */
    private static String cachedScript = null;
    private Activity activity;
    private WebView webView;

    private String pendingCall = "";
    private String pendingName;
    private BaseWebAppHandler actionsHandler;
    /**
     * Per-instance copy of the script, filled on the first injectScript call.
     */
    private String injectedScript = null;

    public WebBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The host screen's content view, which holds the web view and the views around it.
     */
    public View getContainerView() {
        // Falls back to the web view itself when no activity was given.
        return activity != null ? activity.findViewById(android.R.id.content) : webView;
    }

    public BaseWebAppHandler getActionsHandler() {
        return actionsHandler;
    }

    public void setActionsHandler(BaseWebAppHandler actionsHandler) {
        this.actionsHandler = actionsHandler;
    }

    public void releaseHandler() {
        if (actionsHandler != null) {
            // The field is not cleared, so later calls from the page still reach the cleaned-up
            // handler.
            actionsHandler.cleanUp();
        }
    }

    public void injectScript() {
        if (injectedScript == null) {
            // This can be "" if reading the asset failed.
            injectedScript = loadScript(activity);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("var script = document.createElement('script');");
        builder.append("script.type = 'text/javascript';");
        builder.append("script.text = '" + injectedScript + "';");
        builder.append("document.getElementsByTagName('head')[0].appendChild(script);");
        // Wrapping the code in an immediately invoked function keeps the script variable out of
        // the page's global scope, and loading it as a javascript: URL runs it in the current
        // page.
        String js = String.format("javascript:(function(){%1$s})()", builder.toString());
        webView.loadUrl(js);
    }

    /**
     * function to load javascript bridge file
     */
    private synchronized String loadScript(Activity activity) {
        // Load from cache
        if (cachedScript == null) {
            try {
                cachedScript = readAssetFile(activity, SCRIPT_ASSET_NAME);
            } catch (IOException e) {
                e.printStackTrace();
                // A failure returns "" without caching it, so a later call tries the asset again.
                return "";
            }
        }
        return cachedScript;
    }

    /**
     * this function will be called by web to call native function
     * @param name          name of method in actions handler
     * @param json          arguments of method in json string type
     */
    @JavascriptInterface
    public void callFunction(String name, String json) {
        // Calls that arrive before setActionsHandler are dropped, with only a log entry.
        if(actionsHandler == null) {
            Log.e("TWHybridAppBridge", "Web Call Function Error: mActionsHandler == null");
            return;
        }
        Log.d("TWHybridAppBridge", "Web Call Function: " + name + "/" + json);

        final String functionName = name;
        final Object args;
        Object tmp = null;
        // An empty or null json means no argument; text starting with "[" becomes a JSONArray and
        // anything else a JSONObject. A parse error leaves args null, so the method without
        // parameters is looked up instead.
        if (!TextUtils.isEmpty(json)) {
            try {
                if (json.startsWith("[")) {
                    tmp = new JSONArray(json);
                } else {
                    tmp = new JSONObject(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        args = tmp;

        // JavascriptInterface methods run on a WebView background thread, so the handler is
        // invoked on the UI thread, where it may touch views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args == null) {
                        // getMethod finds only public methods, including inherited ones, and the
                        // parameter type must exactly match the parsed JSONObject or JSONArray. A
                        // missing method or an exception thrown inside the handler is only
                        // printed.
                        Method method = actionsHandler.getClass().getMethod(functionName);
                        method.invoke(actionsHandler);
                    } else {
                        Method method = actionsHandler.getClass().getMethod(functionName, args.getClass());
                        method.invoke(actionsHandler, args);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * this function will be called after a function call.
     * @param functionCallback      a javascript function in string types
     * @param options               json arguments
     * @param errorCode             error indicator
     * @param result                json result
     * @param arguments             arguments for function callback
     */
    public void invokeCallback(String functionCallback, JSONObject options, int errorCode, JSONObject result, String arguments) {
        // A missing web view, callback name, options or result ends the call, and nothing is sent
        // to the page.
        if (webView == null || TextUtils.isEmpty(functionCallback) || options == null || result == null) {
            return;
        }
        if (TextUtils.isEmpty(arguments)) {
            // Keeps the generated call at three arguments when the caller supplies none.
            arguments = "''";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("name", functionCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("options", options);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // For example, callback "done" with arguments "'x'" runs
            // _TW.WebContext.callFunction('done', {"name":"done",...}, 'x'); the JSON text goes in
            // as a JavaScript object literal.
            final String js = String.format("javascript: _TW.WebContext.callFunction('%s', %s, %s)", functionCallback, json.toString(), arguments);
            webView.loadUrl(js);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this function will be called after some event other than a function call (e.g. paused from plugin screen)
     * @param functionName          a javascript function name of dispatch event in string type
     * @param options               json arguments
     * @param errorCode             error indicator
     * @param result                json result
     * @param event                 the event will handle for
     */
    public void dispatchCallback(String functionName, JSONObject options, int errorCode, JSONObject result, String event) {
        // Unlike invokeCallback, this accepts a null result; putting null removes the "result"
        // key, so the payload then carries no result.
        if (TextUtils.isEmpty(functionName) || TextUtils.isEmpty(event) || options == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // The payload's name is the event, while functionName picks which _TW.WebContext
            // function receives that payload.
            json.put("name", event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("options", options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            final String js = String.format("javascript: _TW.WebContext." + functionName + "(%s)", json.toString());
            // evaluateJavascript exists from API 19; older versions fall back to loadUrl.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript(js, null);
            }
            else {
                webView.loadUrl(js);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void triggerEvent(String name) {
        triggerEvent(name, null);
    }

    public void triggerEvent(String name, JSONObject content)
    {
        try {
            String js;
            if (content != null) {
                // The event name is quoted as a JavaScript string and the content is passed as an
                // object literal; without content, the function receives only the name.
                js = String.format("javascript: _TW.AppContext.triggerEvent('%s', %s)", name, content.toString());
            }
            else {
                js = String.format("javascript: _TW.AppContext.triggerEvent('%s')", name);
            }
            webView.loadUrl(js);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region util function
    public static String readAssetFile(Activity context, String filename) throws IOException{
        // Open file from assets directory
        InputStream stream = context.getAssets().open(filename);

        // Load content of the file and return as a string
        int size = stream.available();
        // The buffer size comes from available(), and a single read fills the buffer before the
        // bytes are decoded as UTF-8.
        byte[] buffer = new byte[size];
        //noinspection ResultOfMethodCallIgnored
        stream.read(buffer);
        stream.close();
        return new String(buffer, "UTF-8");
    }
    //endregion
}
