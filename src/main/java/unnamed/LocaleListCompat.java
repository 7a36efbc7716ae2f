/*
 * Presents a list of locales through one API that works on every SDK level, backed by a platform
 * LocaleList on API 24 and later and by a LegacyLocaleList below. Each instance chooses its
 * backing implementation in the instance initializer, the static factories build a new instance
 * and load locales into it with setLocales or addLocales, and every query, plus equals, hashCode
 * and toString, is forwarded to that implementation.
 */
package unnamed;

import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.Size;

import java.util.Locale;

public final class LocaleListCompat {
  /**
   * Shared instance returned by getEmpty and for null or empty forLanguageTags input; nothing here
   * loads locales into it after construction.
   */
  private static final LocaleListCompat EMPTY = new LocaleListCompat();
  
  /**
   * Each instance has its own backing list, set by its own setLocales.
   */
  LocaleListInterface impl;
  
  {
    // Runs for every construction, choosing the backing list by the device's SDK level.
    if (Build.VERSION.SDK_INT >= 24) {
      impl = new LocaleListCompatApi24();
    } else {
      impl = new LocaleListCompatBase();
    }
  }
  
  private LocaleListCompat() {}
  
  /**
   * Calls into this factory reach the platform LocaleList class, so it is marked for API 24;
   * getDefault and getAdjusted only call it after checking the SDK level.
   */
  @RequiresApi(24)
  public static LocaleListCompat fromLocaleList(Object localeList) {
    LocaleListCompat compat = new LocaleListCompat();
    // Anything that is not a LocaleList, null included, gives an empty list rather than an error.
    if ((localeList instanceof LocaleList)) {
      compat.addLocales((LocaleList)localeList);
    }
    return compat;
  }
  
  /**
   * Returns the backing object itself: a LocaleList on API 24+, a LegacyLocaleList below.
   */
  @Nullable
  public Object getLocaleList() {
    return impl.getLocaleList();
  }
  
  public static LocaleListCompat create(@NonNull Locale... locales) {
    LocaleListCompat compat = new LocaleListCompat();
    compat.setLocales(locales);
    return compat;
  }
  
  public Locale get(int index) {
    return impl.get(index);
  }
  
  public boolean isEmpty() {
    return impl.isEmpty();
  }
  
  @IntRange(from = 0)
  public int size() {
    return impl.size();
  }
  
  @IntRange(from = -1)
  public int indexOf(Locale locale) {
    return impl.indexOf(locale);
  }
  
  @NonNull
  public String toLanguageTags() {
    return impl.toLanguageTags();
  }
  
  public Locale getFirstMatch(String[] supportedLocales) {
    return impl.findFirstMatch(supportedLocales);
  }
  
  @NonNull
  public static LocaleListCompat getEmpty() {
    return EMPTY;
  }
  
  @NonNull
  public static LocaleListCompat forLanguageTags(@Nullable String list) {
    if ((list == null) || (list.isEmpty())) {
      return getEmpty();
    }
    // The -1 limit keeps empty entries and nothing is trimmed, so "en,,fr" yields three tags and "
    // fr" keeps its leading space.
    String[] tags = list.split(",", -1);
    Locale[] locales = new Locale[tags.length];
    for (int i = 0; i < locales.length; i++) {
      // Below API 21, Locale.forLanguageTag does not exist, so tags are parsed by LocaleTagUtils.
      if (Build.VERSION.SDK_INT >= 21) {
        locales[i] = Locale.forLanguageTag(tags[i]);
      } else {
        locales[i] = LocaleTagUtils.parseLocale(tags[i]);
      }
    }
    LocaleListCompat compat = new LocaleListCompat();
    compat.setLocales(locales);
    return compat;
  }
  
  @NonNull
  @Size(min = 1)
  public static LocaleListCompat getAdjusted() {
    if (Build.VERSION.SDK_INT >= 24) {
      return fromLocaleList((Object) LocaleList.getAdjustedDefault());
    }
    // Below API 24 the result holds just the JVM default locale, which meets the one-entry
    // minimum.
    return create(new Locale[] { Locale.getDefault() });
  }
  
  @NonNull
  @Size(min = 1)
  public static LocaleListCompat getDefault() {
    if (Build.VERSION.SDK_INT >= 24) {
      return fromLocaleList((Object) LocaleList.getDefault());
    }
    return create(new Locale[] { Locale.getDefault() });
  }
  
  /**
   * Both implementations cast other to LocaleListCompat and compare its backing object with their
   * own.
   */
  public boolean equals(Object other) {
    return impl.equals(other);
  }
  
  public int hashCode() {
    return impl.hashCode();
  }
  
  public String toString() {
    return impl.toString();
  }
  
  @RequiresApi(24)
  private void addLocales(LocaleList localeList) {
    int size = localeList.size();
    // An empty platform list leaves the initial empty backing list in place.
    if (size > 0) {
      Locale[] locales = new Locale[size];
      for (int i = 0; i < size; i++) {
        locales[i] = localeList.get(i);
      }
      impl.setLocales(locales);
    }
  }
  
  private void setLocales(Locale... locales) {
    impl.setLocales(locales);
  }
  
  @RequiresApi(24)
  static class LocaleListCompatApi24
    implements LocaleListInterface
  {
    private LocaleList localeList;
    
    LocaleListCompatApi24() {
      // Starting empty lets queries work before setLocales runs.
      localeList = new LocaleList(new Locale[0]);
    }
    
    public void setLocales(@NonNull Locale... locales) {
      // Replaces the list rather than appending; the platform constructor rejects null or repeated
      // locales, so forLanguageTags("en,en") throws here on API 24+.
      localeList = new LocaleList(locales);
    }
    
    public Object getLocaleList() {
      return localeList;
    }
    
    public Locale get(int index) {
      return localeList.get(index);
    }
    
    public boolean isEmpty() {
      return localeList.isEmpty();
    }
    
    @IntRange(from = 0)
    public int size() {
      return localeList.size();
    }
    
    @IntRange(from = -1)
    public int indexOf(Locale locale) {
      return localeList.indexOf(locale);
    }
    
    public boolean equals(Object other) {
      return localeList.equals(((LocaleListCompat)other).getLocaleList());
    }
    
    public int hashCode() {
      return localeList.hashCode();
    }
    
    public String toString() {
      return localeList.toString();
    }
    
    public String toLanguageTags() {
      return localeList.toLanguageTags();
    }
    
    @Nullable
    public Locale findFirstMatch(String[] supportedLocales) {
      if (localeList != null) {
        return localeList.getFirstMatch(supportedLocales);
      }
      return null;
    }
  }
  
  static class LocaleListCompatBase
    implements LocaleListInterface
  {
    /**
     * Used below API 24, where every result comes from LegacyLocaleList.
     */
    private LegacyLocaleList localeList;
    
    LocaleListCompatBase() {
      localeList = new LegacyLocaleList();
    }
    
    public void setLocales(@NonNull Locale... locales) {
      // Replaces the whole list, as the API 24 version does.
      localeList = new LegacyLocaleList(locales);
    }
    
    public Object getLocaleList() {
      return localeList;
    }
    
    public Locale get(int index) {
      return localeList.get(index);
    }
    
    public boolean isEmpty() {
      return localeList.isEmpty();
    }
    
    @IntRange(from = 0)
    public int size() {
      return localeList.size();
    }
    
    @IntRange(from = -1)
    public int indexOf(Locale locale) {
      return localeList.indexOf(locale);
    }
    
    public boolean equals(Object other) {
      return localeList.equals(((LocaleListCompat)other).getLocaleList());
    }
    
    public int hashCode() {
      return localeList.hashCode();
    }
    
    public String toString() {
      return localeList.toString();
    }
    
    public String toLanguageTags() {
      return localeList.toLanguageTags();
    }
    
    @Nullable
    public Locale findFirstMatch(String[] supportedLocales) {
      if (localeList != null) {
        return localeList.getFirstMatch(supportedLocales);
      }
      return null;
    }
  }
}
