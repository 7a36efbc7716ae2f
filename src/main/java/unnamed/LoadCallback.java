package unnamed;

import okhttp3.OkHttpClient;

/**
 * Receives an HTTP client once it is available.
 */
public interface LoadCallback {
    public void onLoaded(OkHttpClient client);
}
