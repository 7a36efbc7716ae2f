/*
 * Maps result codes to message strings read from Android resources. The map is filled lazily on
 * the first getMessage call, using that call's Context, and is then reused for every later lookup
 * by any caller. A code that was not put into the map gives null.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MessageProvider {
    /**
     * Shared by all callers. It stays null until the first getMessage call fills it and is not
     * rebuilt afterwards, so every string comes from the resources resolved through the first
     * Context passed in.
     */
    private static Map<String, String> messageCache;

    /**
     * Builds a new map with one resource string for each known result code, replacing any map that
     * was built earlier.
     */
    private static void loadMessages(Context context) {
        messageCache = new HashMap<String, String>();
        messageCache.put(ResultCodes.CODE_SS100, getResourceString(ResourceIds.StatusCode.SS100, context));
        messageCache.put(ResultCodes.CODE_SS101, getResourceString(ResourceIds.StatusCode.SS101, context));
        messageCache.put(ResultCodes.CODE_SS102, getResourceString(ResourceIds.StatusCode.SS102, context));
        messageCache.put(ResultCodes.CODE_SS103, getResourceString(ResourceIds.StatusCode.SS103, context));
        messageCache.put(ResultCodes.CODE_SS104, getResourceString(ResourceIds.StatusCode.SS104, context));
        messageCache.put(ResultCodes.CODE_SS105, getResourceString(ResourceIds.StatusCode.SS105, context));
        messageCache.put(ResultCodes.CODE_SS106, getResourceString(ResourceIds.StatusCode.SS106, context));
        messageCache.put(ResultCodes.CODE_SS107, getResourceString(ResourceIds.StatusCode.SS107, context));
        messageCache.put(ResultCodes.CODE_SS108, getResourceString(ResourceIds.StatusCode.SS108, context));
        messageCache.put(ResultCodes.CODE_SS109, getResourceString(ResourceIds.StatusCode.SS109, context));
        messageCache.put(ResultCodes.CODE_SS200, getResourceString(ResourceIds.StatusCode.SS200, context));
        messageCache.put(ResultCodes.CODE_SS300, getResourceString(ResourceIds.StatusCode.SS300, context));
        messageCache.put(ResultCodes.CODE_SS301, getResourceString(ResourceIds.StatusCode.SS301, context));
        messageCache.put(ResultCodes.CODE_SS400, getResourceString(ResourceIds.StatusCode.SS400, context));

        messageCache.put(ResultCodes.CODE_SS999, getResourceString(ResourceIds.StatusCode.SS999, context));

        messageCache.put(ResultCodes.CODE_SM100, getResourceString(ResourceIds.StatusCode.SM100, context));
        messageCache.put(ResultCodes.CODE_SM101, getResourceString(ResourceIds.StatusCode.SM101, context));
        messageCache.put(ResultCodes.CODE_SM102, getResourceString(ResourceIds.StatusCode.SM102, context));
        messageCache.put(ResultCodes.CODE_SM103, getResourceString(ResourceIds.StatusCode.SM103, context));
        messageCache.put(ResultCodes.CODE_SM999, getResourceString(ResourceIds.StatusCode.SM999, context));

        messageCache.put(ResultCodes.CODE_SA998, getResourceString(ResourceIds.StatusCode.SA998, context));
        messageCache.put(ResultCodes.CODE_SA999, getResourceString(ResourceIds.StatusCode.SA999, context));
        messageCache.put(ResultCodes.CODE_SP999, getResourceString(ResourceIds.StatusCode.SP999, context));
    }

    public static String getMessage(String resultCode, Context context) {
        // The lazy load happens only on the first call. Later calls do not use their context
        // argument.
        if (messageCache == null)
            loadMessages(context);
        // Returns null for any code not loaded above, including a null code.
        return messageCache.get(resultCode);
    }

    private static String getResourceString(int resId, Context context) {
        // Resolves the text through the Context's Resources, so it follows that Context's
        // configuration, for example its locale.
        return context.getResources().getString(resId);
    }
}
