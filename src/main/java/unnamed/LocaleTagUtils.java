/*
 * Converts between locale strings and Locale objects: parsing accepts tags separated by hyphens or
 * underscores, and formatting writes the language and country joined by a hyphen.
 */
package unnamed;

import androidx.annotation.RestrictTo;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class LocaleTagUtils {

    /**
     * A hyphen is checked before an underscore when both appear. The split limit of -1 keeps empty
     * trailing parts, so "en-" gives language "en" with an empty country, and parts after the
     * third are ignored, so "a-b-c-d" gets variant "c". A null tag fails at contains.
     */
    static Locale parseLocale(String languageTag) {
        if (languageTag.contains("-")) {
            String[] strings = languageTag.split("-", -1);
            if (strings.length > 2) {
                return new Locale(strings[0], strings[1], strings[2]);
            } else if (strings.length > 1) {
                return new Locale(strings[0], strings[1]);
            } else if (strings.length == 1) {
                return new Locale(strings[0]);
            }
        } else if (languageTag.contains("_")) {
            String[] strings = languageTag.split("_", -1);
            if (strings.length > 2) {
                return new Locale(strings[0], strings[1], strings[2]);
            } else if (strings.length > 1) {
                return new Locale(strings[0], strings[1]);
            } else if (strings.length == 1) {
                return new Locale(strings[0]);
            }
        } else {
            return new Locale(languageTag);
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + languageTag + "]");
    }

    /**
     * The variant is dropped: language zh, country CN and any variant format as "zh-CN", and
     * without a country only the language is written.
     */
    static String formatLocale(Locale locale){
        StringBuilder builder = new StringBuilder();
        builder.append(locale.getLanguage());
        final String country = locale.getCountry();
        if (country != null && !country.isEmpty()) {
            builder.append("-");
            builder.append(locale.getCountry());
        }
        return  builder.toString();
    }

    private LocaleTagUtils() {
    }
}
