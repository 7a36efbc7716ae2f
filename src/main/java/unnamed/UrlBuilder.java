/*
 * Builds query-parameter maps and header maps from language settings, session credentials or auth
 * values, and merges a map into a URL's query string. appendParams encodes each value and joins
 * the pairs with &. buildUriWithQuery then adds them after any existing query and keeps the
 * fragment.
 */
package unnamed;

import static unnamed.AuthKeys.ACCESS_TOKEN;
import static unnamed.AuthKeys.APP_KEY;
import static unnamed.AuthKeys.APP_TOKEN;
import static unnamed.AuthKeys.AUTH_METHOD;
import static unnamed.AuthKeys.HIDE_HEADER_BAR;
import static unnamed.AuthKeys.X_TW_APP_KEY;
import static unnamed.AuthKeys.X_TW_APP_TOKEN;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UrlBuilder {
    public static HashMap<String, String> buildLangParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", context.getString(R.string.url_lang_code));
        return params;
    }

    public static HashMap<String, String> buildWebParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.putAll(buildLangParams(context));
        params.put(HIDE_HEADER_BAR, "true");
        return params;
    }

    /**
     * Both overloads read the same two session values. This one names them appKey and appToken for
     * a query, while buildHeaderParams uses the x-tw- names for headers.
     */
    public static HashMap<String, String> buildAppKeyParams(ConnectionProfile connectionProfile) {
        return buildAppKeyParams(connectionProfile.getAppKey(), connectionProfile.getTokenValue());
    }

    public static HashMap<String, String> buildAppKeyParams(String appKey, String appToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put(APP_KEY, appKey);
        params.put(APP_TOKEN, appToken);
        return params;
    }

    public static HashMap<String, String> buildHeaderParams(ConnectionProfile connectionProfile) {
        return buildHeaderParams(connectionProfile.getAppKey(), connectionProfile.getTokenValue());
    }

    public static HashMap<String, String> buildHeaderParams(String appKey, String appToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put(X_TW_APP_KEY, appKey);
        params.put(X_TW_APP_TOKEN, appToken);
        return params;
    }

    public static HashMap<String, String> buildAuthParams(String authMethod, String accessToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put(AUTH_METHOD, authMethod);
        params.put(ACCESS_TOKEN, accessToken);
        return params;
    }

    /**
     * Keys are added unencoded and values are form-encoded, so a space becomes + and a null value
     * becomes the text "null". HashMap order decides the order of the pairs. Returns null when the
     * URL can't be parsed as a URI, for example one containing a raw space.
     */
    public static String appendParams(String habResourceUrl, HashMap<String, String> params) {
        StringBuffer paramsAsStringBuffer = new StringBuffer();
        // URL query. Build GET url for web resource.
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        // first suppresses the & before the first pair; an empty map leaves the query string
        // empty.
        boolean first = true;
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String paramKey = entry.getKey();
            String paramValue = entry.getValue();
            if (first) first = false;
            else paramsAsStringBuffer.append("&");
            paramsAsStringBuffer.append(paramKey);
            paramsAsStringBuffer.append("=");
            paramsAsStringBuffer.append(encodeQueryValue(paramValue));
        }

        String habResourceUrlWithParams = null;
        try {
            habResourceUrlWithParams = buildUriWithQuery(habResourceUrl, paramsAsStringBuffer.toString()).toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return habResourceUrlWithParams;
    }

    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private static URI buildUriWithQuery(String url, String query) throws URISyntaxException {
        //build the URI
        URI oldUri = new URI(url);
        String newQuery = query;
        // The raw query is kept so its existing escapes are carried over unchanged.
        String oldQuery = oldUri.getRawQuery();
        if (oldQuery == null) {
            newQuery = query;
        } else {
            newQuery = oldQuery + "&" + query;
        }
        // The multi-argument URI constructor quotes illegal characters in the decoded path and
        // leaves out the old query and fragment, which are added back below. With an empty new
        // query the result ends in "?", or in "&" after an old query.
        String base = new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), null, null).toString();
        String fragment = oldUri.getRawFragment();
        return new URI(base + "?" + newQuery + (fragment == null ? "" : "#" + fragment));
    }
}
