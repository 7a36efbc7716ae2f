package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Locale;

/**
 * Ordered locale list for releases before API 24, which have no android.os.LocaleList.
 */
final class LegacyLocaleList {
    private final Locale[] list;

    LegacyLocaleList() {
        this.list = new Locale[0];
    }

    LegacyLocaleList(@NonNull Locale... locales) {
        this.list = locales.clone();
    }

    Locale get(int index) {
        return (index >= 0 && index < list.length) ? list[index] : null;
    }

    boolean isEmpty() {
        return list.length == 0;
    }

    int size() {
        return list.length;
    }

    int indexOf(Locale locale) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(locale)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LegacyLocaleList && Arrays.equals(list, ((LegacyLocaleList) other).list);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(list);
    }

    @Override
    public String toString() {
        return "[" + toLanguageTags() + "]";
    }

    String toLanguageTags() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list[i].toLanguageTag());
        }
        return sb.toString();
    }

    /**
     * Returns the first locale of this list that one of the supported tags matches, the first
     * locale when none matches, or null when the list is empty.
     */
    @Nullable
    Locale getFirstMatch(String[] supportedLocales) {
        if (list.length == 0) {
            return null;
        }
        if (list.length == 1) {
            return list[0];
        }
        int best = Integer.MAX_VALUE;
        for (String tag : supportedLocales) {
            Locale supported = Locale.forLanguageTag(tag);
            for (int i = 0; i < list.length && i < best; i++) {
                if (matches(supported, list[i])) {
                    best = i;
                    break;
                }
            }
        }
        return best == Integer.MAX_VALUE ? list[0] : list[best];
    }

    private static boolean matches(Locale supported, Locale desired) {
        if (supported.equals(desired)) {
            return true;
        }
        if (!supported.getLanguage().equals(desired.getLanguage())) {
            return false;
        }
        String supportedScript = supported.getScript();
        if (supportedScript.isEmpty()) {
            String supportedRegion = supported.getCountry();
            return supportedRegion.isEmpty() || supportedRegion.equals(desired.getCountry());
        }
        return supportedScript.equals(desired.getScript());
    }
}
