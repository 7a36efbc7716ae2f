/*
 * Holds an application and an activity and exposes Google Pay entry points. As written, the setup,
 * pay and listener methods do nothing, and getTokenFromActivityResult returns null, so callers
 * must handle a null token.
 */
package unnamed;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.stripe.android.model.Token;
import com.allara.teamwork.app.TeamworkApplication;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Payment client for Google Pay.
 */
public final class PayWithGoogleClient {
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 53;
    /**
     * Companion is a stateless single instance; its public constructor ignores the marker argument
     * and runs the private one.
     */
    public static final Companion Companion = new Companion(null);
    private final TeamworkApplication application;

    private final AppCompatActivity activity;

    public PayWithGoogleClient(@NotNull TeamworkApplication application, @NotNull AppCompatActivity activity) {
        this.application = application;
        this.activity = activity;
    }

    @Nullable
    public final Token getTokenFromActivityResult(@NotNull Intent data) {
        // Null for any Intent, whatever it holds.
        return null;
    }

    public final void initPayWithGoogle() {
    }

    public final void payWithGoogle(double paymentAmount) {
    }

    public final void setIsReadyToPayListener(@NotNull IsReadyToPayListener isReadyToPayListener) {
    }

    public interface IsReadyToPayListener {
        void isReadyToPay(boolean result);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
