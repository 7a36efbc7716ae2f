/*
 * Builds a LocaleListCompat from an Android Configuration, reading locales the way the running API
 * level supports.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public final class LocaleUtils {

    private LocaleUtils() {}

    public static LocaleListCompat fromConfiguration(Configuration configuration) {
        // From Android N, getLocales returns the full locale list. Older versions expose only the
        // single locale field, which is wrapped in a one-element list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleListCompat.fromLocaleList(configuration.getLocales());
        } else {
            return LocaleListCompat.create(new Locale[] { configuration.locale });
        }
    }
}
