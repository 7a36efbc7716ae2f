/*
 * Drives a fingerprint prompt. startListening asks FingerprintManagerCompat to authenticate with
 * this object as the callback, and each result updates the given icon and text view; hints and
 * errors also vibrate the device and shake the text. The outcome reaches Callback after a delay:
 * success after one second, and a system error or the third failed match after two seconds.
 * stopListening cancels the request and marks the cancel as its own, so the error it triggers is
 * not shown.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
public final class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {
   private static final long ERROR_TIMEOUT_MILLIS = 2000L;
   private static final long SUCCESS_DELAY_MILLIS = 1000L;
   public static final FingerprintHelper.Companion Companion = new FingerprintHelper.Companion(null);
   private final FingerprintManagerCompat fingerprintManager;
   private final Vibrator vibrator;
   private final ImageView icon;
   private final TextView errorTextView;
   private final FingerprintHelper.Callback callback;
   // Attempts left before authentication is given up
   private int failAttempts;
   /**
    * Non-null only between startListening and stopListening; the same signal is what stopListening
    * cancels.
    */
   private CancellationSignal cancellationSignal;
   private final Runnable resetErrorTextRunnable;
   /**
    * Set just before this helper cancels its own request, so onAuthenticationError skips the
    * cancellation error that follows.
    */
   private boolean selfCancelled;
   private final Context context;

   /**
    * Both checks must pass: fingerprint hardware is present and at least one fingerprint is
    * enrolled.
    */
   private final boolean isFingerprintAuthAvailable() {
      return this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
   }

   /**
    * Does nothing when fingerprint auth is unavailable, so in that case no Callback method is ever
    * reached from here.
    */
   public final void startListening() {
      if(this.isFingerprintAuthAvailable()) {
         this.cancellationSignal = new CancellationSignal();
         this.selfCancelled = false;
         // Passes no crypto object, flags 0 and no handler; results arrive at the overrides below.
         this.fingerprintManager.authenticate(null, 0, this.cancellationSignal, this, null);
      }

   }

   /**
    * A second call finds the signal already null and returns without effect.
    */
   public final void stopListening() {
      CancellationSignal signal = this.cancellationSignal;
      if(signal != null) {
         // Must be set before cancel(), because the cancel leads to an error callback that would
         // otherwise overwrite the UI.
         this.selfCancelled = true;
         signal.cancel();
         this.cancellationSignal = null;
      }
   }

   @Override
   public void onAuthenticationError(int errMsgId, @NotNull CharSequence errString) {
      if(!this.selfCancelled) {
         this.showError(errString);
         // The two-second wait leaves the error text readable before the caller reacts to onError.
         this.icon.postDelayed(new Runnable() {
            @Override
            public final void run() {
               FingerprintHelper.getCallback(FingerprintHelper.this).onError();
            }
         }, 2000L);
      }

   }

   @Override
   public void onAuthenticationHelp(int helpMsgId, @NotNull CharSequence helpString) {
      // Hints are shown like errors but do not use up an attempt or stop listening.
      this.showError(helpString);
   }

   @Override
   public void onAuthenticationFailed() {
      // failAttempts starts at 3: the first two misses show not recognized, and the third reaches
      // 0, shows too many attempts, stops listening and calls onFail two seconds later.
      --this.failAttempts;
      if(this.failAttempts == 0) {
         String message = this.icon.getResources().getString(R.string.fingerprint_too_many_attempts);
         this.showError(message);
         // stopListening marks the cancel as self-made, so the too-many-attempts message stays on
         // screen.
         this.stopListening();
         this.icon.postDelayed(new Runnable() {
            @Override
            public final void run() {
               FingerprintHelper.getCallback(FingerprintHelper.this).onFail();
            }
         }, 2000L);
      } else {
         String message = this.icon.getResources().getString(R.string.fingerprint_not_recognized);
         this.showError(message);
      }

   }

   @Override
   public void onAuthenticationSucceeded(@Nullable FingerprintManagerCompat.AuthenticationResult result) {
      // Switches to the success icon, colour and text, then waits one second before
      // onAuthenticated.
      this.icon.setImageResource(R.drawable.ic_fingerprint_success);
      this.errorTextView.setTextColor(androidx.core.content.ContextCompat.getColor(this.context, R.color.fingerprint_success_text));
      TextView textView = this.errorTextView;
      textView.setText(textView.getResources().getString(R.string.fingerprint_success));
      this.icon.postDelayed(new Runnable() {
         @Override
         public final void run() {
            FingerprintHelper.getCallback(FingerprintHelper.this).onAuthenticated();
         }
      }, 1000L);
   }

   /**
    * Every hint, error and failed match goes through here: error icon, message, error colour, then
    * vibration and shake.
    */
   private final void showError(CharSequence error) {
      this.icon.setImageResource(R.drawable.ic_fingerprint_error);
      this.errorTextView.setText(error);
      this.errorTextView.setTextColor(androidx.core.content.ContextCompat.getColor(this.context, R.color.fingerprint_error_text));
      this.vibrate();
   }

   private final void vibrate() {
      // From API 26 a one-shot 200 ms VibrationEffect at default amplitude (-1) is used; older
      // versions use the plain duration call.
      if(Build.VERSION.SDK_INT >= 26) {
         this.vibrator.vibrate(VibrationEffect.createOneShot(200L, -1));
      } else {
         this.vibrator.vibrate(200L);
      }

      this.vibrateText();
   }

   private final void vibrateText() {
      this.errorTextView.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake));
   }

   /**
    * Static accessors through which the anonymous Runnables read the helper's fields.
    */
   public static final ImageView getIcon(FingerprintHelper helper) {
      return helper.icon;
   }

   public static final Context getContext(FingerprintHelper helper) {
      return helper.context;
   }

   public static final TextView getErrorTextView(FingerprintHelper helper) {
      return helper.errorTextView;
   }

   public static final FingerprintHelper.Callback getCallback(FingerprintHelper helper) {
      return helper.callback;
   }

   /**
    * All views, the manager, vibrator and callback are fixed here; the attempt budget starts at 3.
    */
   public FingerprintHelper(@NotNull Context context, @NotNull FingerprintManagerCompat mFingerprintManager, @NotNull Vibrator mVibrator, @NotNull ImageView mIcon, @NotNull TextView mErrorTextView, @NotNull FingerprintHelper.Callback mCallback) {
      super();
      this.context = context;
      this.fingerprintManager = mFingerprintManager;
      this.vibrator = mVibrator;
      this.icon = mIcon;
      this.errorTextView = mErrorTextView;
      this.callback = mCallback;
      this.failAttempts = 3;
      // Restores the default hint text, colour and icon
      this.resetErrorTextRunnable = new Runnable() {
         @Override
         public final void run() {
            FingerprintHelper.getErrorTextView(FingerprintHelper.this).setTextColor(androidx.core.content.ContextCompat.getColor(FingerprintHelper.getContext(FingerprintHelper.this), R.color.fingerprint_hint_text));
            FingerprintHelper.getErrorTextView(FingerprintHelper.this).setText(FingerprintHelper.getErrorTextView(FingerprintHelper.this).getResources().getString(R.string.fingerprint_hint));
            FingerprintHelper.getIcon(FingerprintHelper.this).setImageResource(R.drawable.ic_fingerprint);
         }
      };

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }

   /**
    * onAuthenticated follows a match, onFail the third failed match, and onError an error not
    * caused by stopListening.
    */
   public interface Callback {
      void onAuthenticated();

      void onFail();

      void onError();
   }
}
