/*
 * Holds lazily created, process-wide shared instances of an HTTP client, an image loader, a JSON
 * mapper, a geocoder, a root detector and a chat manager. Each getter is synchronized on the
 * class, so the first call creates the instance and every later call, from any thread, gets that
 * same object. A Context argument matters only on the first call for its getter; later contexts
 * are ignored.
 */
package unnamed;

import com.google.gson.Gson;
import android.content.Context;
import android.location.Geocoder;

import com.allara.teamwork.ui.chat.ChatManager;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import okhttp3.OkHttpClient;

public class ServiceLocator {

    private static OkHttpClient sharedSettings;

    private static Picasso imageLoaderConfig;

    private static Gson  dataStore;

    private static Geocoder geocoder;

    private static RootDetector rootDetector;
    
    private static ChatManager chatManager;

    public synchronized static OkHttpClient getSettings() {
        if (sharedSettings == null)
            sharedSettings = new OkHttpClient();
        return sharedSettings;
    }

    /**
     * The loader is built once with its downloader and request handlers, so changes here affect
     * every image load through it.
     */
    public synchronized static Picasso getImageLoader(Context context) {
        if (imageLoaderConfig == null) {
            Picasso.Builder builder = new Picasso.Builder(context);

            if ("release".equals("debug")) {
                builder.loggingEnabled(true);
            }

            // The downloader uses a client from RequestBuilders, not the shared client from
            // getSettings.
            OkHttpClient customSettings = RequestBuilders.createBuilder().build();
            builder
                    .downloader(new OkHttp3Downloader(customSettings))
                    .build();

            // Handlers are added before the final build, so the shared instance consults them for
            // every request it loads.
            builder.addRequestHandler(new EncryptedFileUriHandler(context));
            builder.addRequestHandler(new ThumbnailUriHandler(context));

            imageLoaderConfig = builder.build();
        }
        return imageLoaderConfig;
    }

    public synchronized static Gson getDataStore() {
        if (dataStore == null) {
            dataStore = new Gson();
        }
        return dataStore;
    }

    /**
     * The locale is read once at creation; a later change of the default locale does not reach the
     * cached geocoder.
     */
    public synchronized static Geocoder getGeocoder(Context context) {
        if (geocoder == null) {
            geocoder = new Geocoder(context, Locale.getDefault());
        }
        return geocoder;
    }

    public synchronized static RootDetector getRootDetector(Context context) {
        if (rootDetector == null) {
            rootDetector = new RootDetector(context);
        }
        return rootDetector;
    }
    
    public synchronized static ChatManager getChatManager() {
        if (chatManager == null) {
            chatManager = new ChatManager();
        }
        return chatManager;
    }
    
}
