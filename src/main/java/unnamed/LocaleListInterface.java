/*
 * Declares what a locale list wrapper offers: index access, lookup, first match against an array
 * of strings, replacing the whole list, and conversion to language tags. Only its own library
 * group may use it.
 */
package unnamed;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface LocaleListInterface {
    @Nullable
    Locale findFirstMatch(String[] strArr);

    Locale get(int i);

    Object getLocaleList();

    /**
     * Per the range annotation, -1 is the only negative result.
     */
    @IntRange(from = -1L)
    int indexOf(Locale locale);

    boolean isEmpty();

    void setLocales(@NonNull Locale... localeArr);

    @IntRange(from = 0L)
    int size();

    String toLanguageTags();

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    @Override
    String toString();
}
