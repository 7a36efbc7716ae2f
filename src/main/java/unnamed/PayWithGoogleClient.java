package unnamed;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.stripe.android.model.Token;
import com.allara.teamwork.app.TeamworkApplication;

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Payment client for Google Pay.
 */
@Metadata(k = 1, mv = {1, 1, 13}, bv = {1, 0, 3}, d1 = "\u0000<\n" +
        "\u0002\u0018\u0002\n" +
        "\u0002\u0010\u0000\n" +
        "\u0000\n" +
        "\u0002\u0018\u0002\n" +
        "\u0000\n" +
        "\u0002\u0018\u0002\n" +
        "\u0002\b\u0002\n" +
        "\u0002\u0018\u0002\n" +
        "\u0000\n" +
        "\u0002\u0018\u0002\n" +
        "\u0000\n" +
        "\u0002\u0010\u0002\n" +
        "\u0002\b\u0002\n" +
        "\u0002\u0010\u0006\n" +
        "\u0002\b\u0002\n" +
        "\u0002\u0018\u0002\n" +
        "\u0002\b\u0003\u0018\u0000 \u00132\u00020\u0001:\u0002\u0013\u0014B\u0015\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\u0002\u0010\u0006J\u0010\u0010\u0007\u001a\u0004\u0018\u00010\b2\u0006\u0010\t\u001a\u00020\nJ\u0006\u0010\u000b\u001a\u00020\fJ\u000e\u0010\r\u001a\u00020\f2\u0006\u0010\u000e\u001a\u00020\u000fJ\u000e\u0010\u0010\u001a\u00020\f2\u0006\u0010\u0011\u001a\u00020\u0012R\u000e\u0010\u0004\u001a\u00020\u0005X\u0082\u0004\u00a2\u0006\u0002\n\u0000R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\u0000\u00a8\u0006\u0015", d2 = {
        "Lcom/allara/teamwork/PayWithGoogleClient;",
        "",
        "application",
        "Lcom/allara/teamwork/app/TeamworkApplication;",
        "activity",
        "Landroidx/appcompat/app/AppCompatActivity;",
        "(Lcom/allara/teamwork/app/TeamworkApplication;Landroidx/appcompat/app/AppCompatActivity;)V",
        "getTokenFromActivityResult",
        "Lcom/stripe/android/model/Token;",
        "data",
        "Landroid/content/Intent;",
        "initPayWithGoogle",
        "",
        "payWithGoogle",
        "paymentAmount",
        "",
        "setIsReadyToPayListener",
        "isReadyToPayListener",
        "Lcom/allara/teamwork/PayWithGoogleClient$IsReadyToPayListener;",
        "Companion",
        "IsReadyToPayListener",
        "Teamwork3.0_zungfuProductionRelease"
})
public final class PayWithGoogleClient {
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 53;
    public static final Companion Companion = new Companion(null);
    private final TeamworkApplication application;

    private final AppCompatActivity activity;

    public PayWithGoogleClient(@NotNull TeamworkApplication application, @NotNull AppCompatActivity activity) {
        this.application = application;
        this.activity = activity;
    }

    @Nullable
    public final Token getTokenFromActivityResult(@NotNull Intent data) {
        return null;
    }

    public final void initPayWithGoogle() {
    }

    public final void payWithGoogle(double paymentAmount) {
    }

    public final void setIsReadyToPayListener(@NotNull IsReadyToPayListener isReadyToPayListener) {
    }

    @Metadata(k = 1, mv = {1, 1, 13}, bv = {1, 0, 3}, d1 = "\u0000\u0016\n" +
            "\u0002\u0018\u0002\n" +
            "\u0002\u0010\u0000\n" +
            "\u0000\n" +
            "\u0002\u0010\u0002\n" +
            "\u0000\n" +
            "\u0002\u0010\u000b\n" +
            "\u0000\bf\u0018\u00002\u00020\u0001J\u0010\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u0005H&\u00a8\u0006\u0006", d2 = {
            "Lcom/allara/teamwork/PayWithGoogleClient$IsReadyToPayListener;",
            "",
            "isReadyToPay",
            "",
            "result",
            "",
            "Teamwork3.0_zungfuProductionRelease"
    })
    public interface IsReadyToPayListener {
        void isReadyToPay(boolean result);
    }

    @Metadata(k = 1, mv = {1, 1, 13}, bv = {1, 0, 3}, d1 = "\u0000\u0012\n" +
            "\u0002\u0018\u0002\n" +
            "\u0002\u0010\u0000\n" +
            "\u0002\b\u0002\n" +
            "\u0002\u0010\b\n" +
            "\u0000\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n" +
            "\u0000\u00a8\u0006\u0005", d2 = {
            "Lcom/allara/teamwork/PayWithGoogleClient$Companion;",
            "",
            "()V",
            "LOAD_PAYMENT_DATA_REQUEST_CODE",
            "",
            "Teamwork3.0_zungfuProductionRelease"
    })
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
