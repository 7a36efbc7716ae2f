/*
 * Posts a runnable after a delay, tagged with a token so it can later be cancelled, on every
 * Android version.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class HandlerUtils {
  public static boolean postDelayedWithToken(@NonNull Handler handler, @NonNull Runnable runnable, @Nullable Object token, long delayMillis) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return handler.postDelayed(runnable, token, delayMillis);
    } else {
      // Before API 28, the token goes into message.obj, which is how the newer overload tags its
      // message too.
      Message message = Message.obtain(handler, runnable);
      message.obj = token;
      return handler.sendMessageDelayed(message, delayMillis);
    }
  }

  private HandlerUtils() {
  }
}
