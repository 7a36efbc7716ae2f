/*
 * Tag-based wrapper over android.util.Log that puts an optional bracketed prefix on each message
 * and formats arguments with String.format in Locale.US. The constructor probes once which levels
 * are loggable for the tag and caches the lowest one. verbose and debug check that cached level,
 * while info, warn, error and the wtf methods log without checking it.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

@KeepForSdk
public class Logger {
    private final String messagePrefix;
    private final String tag;
    private final GmsLogger tagWrapper;
    private final int logLevel;

    @KeepForSdk
    public Logger(String tag, String... tags) {
        // The varargs tags become the message prefix; for example, tags "a" and "b" give "[a,b] ".
        this(tag, buildMessagePrefix(tags));
    }

    private Logger(String tag, String messagePrefix) {
        this.messagePrefix = messagePrefix;
        this.tag = tag;
        this.tagWrapper = new GmsLogger(tag);
        // lowest level from 2 up to 7 that is loggable for the tag
        int logLevel = 2;
        // If no level from 2 to 7 is loggable, the loop ends at 8, and isLoggable then returns
        // false for every level.
        while (7 >= logLevel && !Log.isLoggable(this.tag, logLevel)) {
            logLevel++;
        }
        this.logLevel = logLevel;
    }

    private static String buildMessagePrefix(String... tags) {
        // With no tags the prefix is empty, so messages pass through unchanged.
        if (tags.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (String tag : tags) {
            // A length above 1 means a tag already follows the opening bracket, so a comma goes
            // first: "[a" becomes "[a,b".
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(tag);
        }
        sb.append(']').append(' ');
        return sb.toString();
    }

    @KeepForSdk
    public boolean isLoggable(int level) {
        // For example, with a cached level of 3, isLoggable(2) is false and isLoggable(3) is true.
        return this.logLevel <= level;
    }

    @KeepForSdk
    public void verbose(String message, @Nullable Object... varargs) {
        if (isLoggable(2)) {
            Log.v(this.tag, format(message, varargs));
        }
    }

    @KeepForSdk
    public void debug(String message, @Nullable Object... varargs) {
        if (isLoggable(3)) {
            Log.d(this.tag, format(message, varargs));
        }
    }

    @KeepForSdk
    public void info(String message, @Nullable Object... varargs) {
        // Unlike verbose and debug, this method and the ones after it skip the cached level check.
        Log.i(this.tag, format(message, varargs));
    }

    @KeepForSdk
    public void warn(String message, @Nullable Object... varargs) {
        Log.w(this.tag, format(message, varargs));
    }

    @KeepForSdk
    public void error(String message, @Nullable Object... varargs) {
        Log.e(this.tag, format(message, varargs));
    }

    @KeepForSdk
    public void errorWithCause(String message, Throwable throwable, @Nullable Object... varargs) {
        Log.e(this.tag, format(message, varargs), throwable);
    }

    @KeepForSdk
    public void wtfWithCause(String message, Throwable throwable, @Nullable Object... varargs) {
        Log.wtf(this.tag, format(message, varargs), throwable);
    }

    @KeepForSdk
    public void wtf(Throwable throwable) {
        Log.wtf(this.tag, throwable);
    }

    private final String format(String str, @Nullable Object... objects) {
        // Arguments are formatted only when some are given, so a message with a literal % and no
        // arguments is logged as it is. With prefix "[a] ", format("n=%d", 5) gives "[a] n=5".
        return this.messagePrefix.concat((objects == null || objects.length <= 0) ? str : String.format(Locale.US, str, objects));
    }
}
