package unnamed;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Start-up of the libraries the app needs before anything else runs: the default Firebase app,
 * which the push-messaging service and token registration rely on.
 */
public class AppInitializer {
    private static final String TAG = "AppInitializer";

    /**
     * Creates the default Firebase app once. When the app ships no Firebase options, nothing is
     * created and push messaging stays unavailable; start-up goes on.
     */
    public static synchronized void init(Application application) {
        if (FirebaseApp.getApps(application).isEmpty()) {
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(application);
            if (firebaseApp == null) {
                DebugLog.logWarning(TAG, "Firebase options missing: push messaging not available.");
            }
        }
    }
}
