/*
 * Shared key names for app credentials and web options; UrlBuilder uses the plain names as query
 * parameters and the x-tw- names as request header keys.
 */
package unnamed;

public class AuthKeys {
    public static final String APP_KEY = "appKey";
    public static final String APP_TOKEN = "appToken";
    public static final String X_TW_APP_KEY = "x-tw-appKey";
    public static final String X_TW_APP_TOKEN = "x-tw-appToken";

    public static final String HIDE_HEADER_BAR = "hideHeaderBar";

    public static final String AUTH_METHOD = "auth_method";
    public static final String ACCESS_TOKEN = "access_token";
}
