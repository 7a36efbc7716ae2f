/*
 * Returns a new, unconfigured OkHttpClient.Builder on each call, so callers can set each one up
 * independently.
 */
package unnamed;

import android.content.Context;

import okhttp3.OkHttpClient;

public class ContextRequestBuilders {
    public static OkHttpClient.Builder createBuilder(Context context) {
        return new OkHttpClient.Builder();
    }
}
