/*
 * Connects a WebView page and the app in both directions. The page calls callFunction with an
 * action name and JSON text. That text is parsed on an IO coroutine, and the matching
 * @JavascriptInterface method of mActionsHandler is invoked by reflection. Replies go back through
 * callFunctionCallback or callWebFunction, which build a javascript: string aimed at
 * _TWSSO.ClientContext and run it through loadUrl. injectBridgeJS adds the asset bridge script to
 * the page, and mActionsHandler must be set before page calls arrive; subclasses supply the user
 * and app values.
 */
package unnamed

import android.app.Activity
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the activity, whose assets and package info are read, and the WebView on which every
 * script runs.
 */
abstract class SSOBridgeInterface(
    val mActivity: Activity,
    val mWebView: WebView
) {
    companion object {
        @JvmStatic
        val BRIDGE_MIN_JS = "tw-sso-bridge-android-min.js"

        @JvmStatic
        val BRIDGE_SCHEME = "twssobridge"
    }

    abstract fun getTbId(): Int

    abstract fun getDisplayName(): String

    abstract fun getProfilePic(): String

    abstract fun getAppKey(): String

    abstract fun getAppToken(): String

    /**
     * Target of callFunction's reflective dispatch; while null, page calls are logged and ignored,
     * and cleanUp does nothing.
     */
    var mActionsHandler: BridgeActionsHandler? = null

    // Bridge script read once from the assets; empty if it cannot be read
    private val bridgeScriptJS by lazy {
        try {
            readBridgeJSFromAsset()
        } catch (e: Exception) {
            ""
        }
    }

    fun injectBridgeJS() {
        // The asset text becomes a single-quoted JS string used as the new script element's body,
        // which is appended to the page's first head element.
        val script = "var script = document.createElement('script');" +
            "script.type = 'text/javascript';" + "script.text = '" + bridgeScriptJS + "';" +
            "document.getElementsByTagName('head')[0].appendChild(script);"

        // %1$s wraps the snippet in an immediately invoked function, so its var script stays local
        // to that call.
        val wrappedScript = String.format("javascript:(function(){%1\$s})()", script)

        loadUrl(wrappedScript)

        DebugLog.logInfo("SSOBridgeInterface", "Inject SSOBridge JS: $wrappedScript")
    }

    fun cleanUp() {
        mActionsHandler?.cleanUp()
    }

    /**
     * Returns an empty string when package info cannot be read or versionName is null.
     */
    fun getVersion(): String {
        return try {
            val packageInfo = mActivity.packageManager.getPackageInfo(mActivity.packageName, 0)
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    fun getVersionCode(): Int {
        return try {
            val packageInfo = mActivity.packageManager.getPackageInfo(mActivity.packageName, 0)
            packageInfo.versionCode
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Exposed to page script by the annotation; it returns at once, and the dispatch happens later
     * on a coroutine.
     */
    @JavascriptInterface
    fun callFunction(appCallbackName: String?, options: String?) {
        val handler = mActionsHandler ?: run {
            DebugLog.logError("SSOBridgeInterface", "callAppFunction error: mActionsHandler == null")
            return
        }

        if (appCallbackName.isNullOrBlank()) {
            DebugLog.logError("SSOBridgeInterface", "callAppFunction error: appCallbackName is null or blank")
            return
        }

        DebugLog.logInfo("SSOBridgeInterface", "callAppFunction: $appCallbackName / $options")

        GlobalScope.launch(Dispatchers.IO) {
            var optionsJson: Any? = null
            if (!options.isNullOrBlank()) {
                // Text starting with '[' is parsed as a JSONArray, anything else as a JSONObject;
                // unparsable text gives null and falls back to the no-argument lookup.
                optionsJson = if (options.startsWith("[")) {
                    try {
                        JSONArray(options)
                    } catch (e: JSONException) {
                        null
                    }
                } else {
                    try {
                        JSONObject(options)
                    } catch (e: JSONException) {
                        null
                    }
                }
            }

            // The handler method is looked up by the name the web page passed in, among the
            // bridge actions that BridgeActionsHandler marks @JavascriptInterface
            try {
                if (optionsJson == null) {
                    val method = BridgeActionsHandler::class.java.getMethod(appCallbackName)
                    // A method found without @JavascriptInterface is skipped silently.
                    if (method.isAnnotationPresent(JavascriptInterface::class.java)) method.invoke(handler)
                } else {
                    // getMethod needs an exact parameter type, JSONArray or JSONObject; an unknown
                    // name or a mismatched type throws NoSuchMethodException, which is caught and
                    // printed below.
                    val method = BridgeActionsHandler::class.java.getMethod(appCallbackName, optionsJson.javaClass)
                    if (method.isAnnotationPresent(JavascriptInterface::class.java)) method.invoke(handler, optionsJson)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends {name, options:{callback}, errorCode?, result?} as the single argument to the page
     * function; e.g. ("login","onLogin",null,null) runs
     * _TWSSO.ClientContext.onLogin({"name":"login","options":{"callback":"onLogin"}}).
     */
    fun callFunctionCallback(appCallbackName: String, webCallbackName: String, errorCode: Int?, result: JSONObject?) {
        if (appCallbackName.isBlank() || webCallbackName.isBlank()) {
            DebugLog.logError("SSOBridgeInterface", "callAppFunctionCallback error: appCallbackName/webCallbackName is null or blank")
            return
        }

        val jsonObject = JSONObject()
        jsonObject.put("name", appCallbackName)

        val jsonOptions = JSONObject()
        jsonOptions.put("callback", webCallbackName)

        jsonObject.put("options", jsonOptions)

        if (errorCode != null) {
            jsonObject.put("errorCode", errorCode)
        }

        result?.let {
            jsonObject.put("result", it)
        }

        try {
            val script = "javascript: _TWSSO.ClientContext.$webCallbackName(%s)"
            val format = String.format(script, jsonObject.toString())
            loadUrl(format)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun callWebFunction(webCallbackName: String, options: JSONObject, appCallbackName: String) {
        if (webCallbackName.isBlank()) {
            DebugLog.logError("SSOBridgeInterface", "callWebFunction error: webCallbackName is null or blank")
            return
        }

        try {
            // Only the first argument is quoted; options goes in as a JSON literal and
            // appCallbackName without quotes, so it is read as script text.
            val script = "javascript: _TWSSO.ClientContext.callFunction('%s', %s, %s)"
            val format = String.format(script, webCallbackName, options.toString(), appCallbackName)
            loadUrl(format)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses evaluateJavascript from KITKAT up and a javascript: URL through loadUrl below that; the
     * result callback is null, so returned values are discarded.
     */
    private fun loadUrl(executeJS: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(executeJS, null)
        } else {
            mWebView.loadUrl(executeJS)
        }
    }

    /**
     * Sizes the buffer from available() and does a single read; a failure to open throws, and
     * bridgeScriptJS turns that into an empty string.
     */
    private fun readBridgeJSFromAsset(): String {
        val inputStream = mActivity.assets.open(BRIDGE_MIN_JS)
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()

        val charset = Charset.forName("UTF-8")
        return String(buffer, charset)
    }
}
