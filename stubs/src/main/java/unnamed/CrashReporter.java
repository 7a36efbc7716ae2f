/*
 * Stand-in for the crash-reporting service's start-up entry (it takes the context and the kits to
 * run), whose library no package registry serves. In place of sending reports it writes each
 * uncaught exception to the Android log under the tag "CrashReporter", then hands it on to the
 * handler that was installed before, so the process still ends as usual.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CrashReporter {
    private static final String TAG = "CrashReporter";
    private static boolean initialized = false;

    public static synchronized void init(Context context, Crashlytics... kits) {
        if (initialized) {
            return;
        }
        boolean enabled = false;
        for (Crashlytics kit : kits) {
            if (kit != null && !kit.getCore().isDisabled()) {
                enabled = true;
            }
        }
        if (!enabled) {
            return;
        }
        initialized = true;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
