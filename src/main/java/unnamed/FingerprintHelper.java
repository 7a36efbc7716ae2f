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

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
@Metadata(mv = {1, 1, 13}, bv = {1, 0, 3}, k = 1, d1 = {"\0d\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000b\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0010\r\n\u0002\b\u0006\n\u0002\u0018\u0002\n\u0002\b\t\u0018\0 ,2\u00020\u0001:\u0002+,B5\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u0012\u0006\u0010\u0006\u001a\u00020\u0007\u0012\u0006\u0010\b\u001a\u00020\t\u0012\u0006\u0010\n\u001a\u00020\u000b\u0012\u0006\u0010\f\u001a\u00020\r\u00a2\u0006\u0002\u0010\u000eJ\u0018\u0010\u0019\u001a\u00020\u001a2\u0006\u0010\u001b\u001a\u00020\u00152\u0006\u0010\u001c\u001a\u00020\u001dH\u0016J\b\u0010\u001e\u001a\u00020\u001aH\u0016J\u0018\u0010\u001f\u001a\u00020\u001a2\u0006\u0010 \u001a\u00020\u00152\u0006\u0010!\u001a\u00020\u001dH\u0016J\u0012\u0010\"\u001a\u00020\u001a2\b\u0010#\u001a\u0004\u0018\u00010$H\u0016J\u0010\u0010%\u001a\u00020\u001a2\u0006\u0010&\u001a\u00020\u001dH\u0002J\u0006\u0010'\u001a\u00020\u001aJ\u0006\u0010(\u001a\u00020\u001aJ\b\u0010)\u001a\u00020\u001aH\u0002J\b\u0010*\u001a\u00020\u001aH\u0002R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0014\u0010\u000f\u001a\u00020\u00108BX\u0082\u0004\u00a2\u0006\u0006\u001a\u0004\b\u000f\u0010\u0011R\u000e\u0010\f\u001a\u00020\rX\u0082\u0004\u00a2\u0006\u0002\n\0R\u0010\u0010\u0012\u001a\u0004\u0018\u00010\u0013X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\u000bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0014\u001a\u00020\u0015X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0004\u001a\u00020\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\tX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0016\u001a\u00020\u0017X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0018\u001a\u00020\u0010X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0007X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006-"}, d2 = {"Lcom/allara/teamwork/ui/setting/security/fingerprint/FingerprintUIHelper;", "Landroidx/core/hardware/fingerprint/FingerprintManagerCompat$AuthenticationCallback;", "context", "Landroid/content/Context;", "mFingerprintManager", "Landroidx/core/hardware/fingerprint/FingerprintManagerCompat;", "mVibrator", "Landroid/os/Vibrator;", "mIcon", "Landroid/widget/ImageView;", "mErrorTextView", "Landroid/widget/TextView;", "mCallback", "Lcom/allara/teamwork/ui/setting/security/fingerprint/FingerprintUIHelper$Callback;", "(Landroid/content/Context;Landroidx/core/hardware/fingerprint/FingerprintManagerCompat;Landroid/os/Vibrator;Landroid/widget/ImageView;Landroid/widget/TextView;Lcom/allara/teamwork/ui/setting/security/fingerprint/FingerprintUIHelper$Callback;)V", "isFingerprintAuthAvailable", "", "()Z", "mCancellationSignal", "Landroidx/core/os/CancellationSignal;", "mFailAttempt", "", "mResetErrorTextRunnable", "Ljava/lang/Runnable;", "mSelfCancelled", "onAuthenticationError", "", "errMsgId", "errString", "", "onAuthenticationFailed", "onAuthenticationHelp", "helpMsgId", "helpString", "onAuthenticationSucceeded", "result", "Landroidx/core/hardware/fingerprint/FingerprintManagerCompat$AuthenticationResult;", "showError", "error", "startListening", "stopListening", "vibrate", "vibrateText", "Callback", "Companion", "Teamwork3.0_clientProductionRelease"})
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
   private CancellationSignal cancellationSignal;
   private final Runnable resetErrorTextRunnable;
   private boolean selfCancelled;
   private final Context context;

   private final boolean isFingerprintAuthAvailable() {
      return this.fingerprintManager.b() && this.fingerprintManager.a();
   }

   public final void startListening() {
      if(this.isFingerprintAuthAvailable()) {
         this.cancellationSignal = new CancellationSignal();
         this.selfCancelled = false;
         this.fingerprintManager.authenticate(null, 0, this.cancellationSignal, this, null);
      }

   }

   public final void stopListening() {
      CancellationSignal signal = this.cancellationSignal;
      if(signal != null) {
         this.selfCancelled = true;
         signal.c();
         this.cancellationSignal = null;
      }
   }

   @Override
   public void onAuthenticationError(int errMsgId, @NotNull CharSequence errString) {
      if(!this.selfCancelled) {
         this.showError(errString);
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
      this.showError(helpString);
   }

   @Override
   public void onAuthenticationFailed() {
      --this.failAttempts;
      if(this.failAttempts == 0) {
         String message = this.icon.getResources().getString(2131690439);
         this.showError(message);
         this.stopListening();
         this.icon.postDelayed(new Runnable() {
            @Override
            public final void run() {
               FingerprintHelper.getCallback(FingerprintHelper.this).onFail();
            }
         }, 2000L);
      } else {
         String message = this.icon.getResources().getString(2131690441);
         this.showError(message);
      }

   }

   @Override
   public void onAuthenticationSucceeded(@Nullable FingerprintManagerCompat.AuthenticationResult result) {
      this.icon.setImageResource(2131165452);
      this.errorTextView.setTextColor(androidx.core.content.b.c(this.context, 2131034256));
      TextView textView = this.errorTextView;
      textView.setText(textView.getResources().getString(2131690444));
      this.icon.postDelayed(new Runnable() {
         @Override
         public final void run() {
            FingerprintHelper.getCallback(FingerprintHelper.this).onAuthenticated();
         }
      }, 1000L);
   }

   private final void showError(CharSequence error) {
      this.icon.setImageResource(2131165451);
      this.errorTextView.setText(error);
      this.errorTextView.setTextColor(androidx.core.content.b.c(this.context, 2131034257));
      this.vibrate();
   }

   private final void vibrate() {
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
            FingerprintHelper.getErrorTextView(FingerprintHelper.this).setTextColor(androidx.core.content.b.c(FingerprintHelper.getContext(FingerprintHelper.this), 2131034255));
            FingerprintHelper.getErrorTextView(FingerprintHelper.this).setText(FingerprintHelper.getErrorTextView(FingerprintHelper.this).getResources().getString(2131690440));
            FingerprintHelper.getIcon(FingerprintHelper.this).setImageResource(2131165454);
         }
      };

   }

   @Metadata(
      mv = {1, 1, 13},
      bv = {1, 0, 3},
      k = 1,
      d1 = {"\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\t\n\u0002\b\u0002\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0\u00a8\u0006\u0006"},
      d2 = {"Lcom/allara/teamwork/ui/setting/security/fingerprint/FingerprintUIHelper$Companion;", "", "()V", "ERROR_TIMEOUT_MILLIS", "", "SUCCESS_DELAY_MILLIS", "Teamwork3.0_clientProductionRelease"}
   )
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }

   @Metadata(
      mv = {1, 1, 13},
      bv = {1, 0, 3},
      k = 1,
      d1 = {"\0\u0012\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\u0002\b\u0003\bf\u0018\u00002\u00020\u0001J\b\u0010\u0002\u001a\u00020\u0003H&J\b\u0010\u0004\u001a\u00020\u0003H&J\b\u0010\u0005\u001a\u00020\u0003H&\u00a8\u0006\u0006"},
      d2 = {"Lcom/allara/teamwork/ui/setting/security/fingerprint/FingerprintUIHelper$Callback;", "", "onAuthenticated", "", "onError", "onFail", "Teamwork3.0_clientProductionRelease"}
   )
   public interface Callback {
      void onAuthenticated();

      void onFail();

      void onError();
   }
}
