package unnamed;

import com.google.gson.Gson;
import android.content.Context;
import android.location.Geocoder;

import com.allara.teamwork.ui.chat.ChatManager;

import java.util.Locale;

/**
 * Lazily created process-wide singletons; every getter is synchronized on the class so each
 * instance is built once.
 */
public class ServiceLocator {

    private static LoadedImage sharedSettings;

    private static ImageSource imageLoaderConfig;

    private static Gson  dataStore;

    private static Geocoder geocoder;

    private static RootDetector rootDetector;
    
    private static ChatManager chatManager;

    public synchronized static LoadedImage getSettings() {
        if (sharedSettings == null)
            sharedSettings = new LoadedImage();
        return sharedSettings;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the loader exists.
     */
    public synchronized static ImageSource getImageLoader(Context context) {
        if (imageLoaderConfig == null) {
            ImageSource.Builder builder = new ImageSource.Builder(context);

            // This comparison of two constants is always false, so debug mode is never enabled
            // here.
            if ("release".equals("debug")) {
                builder.setDebug(true);
            }

            LoadedImage customSettings = RequestBuilders.createBuilder().getSettings();
            builder
                    .setDownloader(new ImageDownloader(customSettings))
                    .build();

            builder.addRequestHandler(new TeamworkUriHandler(context));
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
     * The locale is fixed at first creation and does not follow later locale changes.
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
