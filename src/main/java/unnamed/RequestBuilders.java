/*
 * Returns a new default OkHttpClient.Builder on each call, with no settings applied.
 */
package unnamed;

import okhttp3.OkHttpClient;

public class RequestBuilders {
    public static OkHttpClient.Builder createBuilder() {
        return new OkHttpClient.Builder();
    }
}
