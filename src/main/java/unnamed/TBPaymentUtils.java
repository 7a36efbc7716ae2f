/*
 * Stateless formatting helpers for payment screens: amounts, prices with a currency symbol, masked
 * card endings, dates from resource patterns, error texts, currency names and status label and
 * colour pairs. Price text flows from getCurrencyPriceString into getPriceString, and the
 * currency-name path with a defaulted unit ends in getCurrencyDisplayName. Kotlin Intrinsics
 * checks make the non-null parameters fail at once on null. INSTANCE serves as the receiver passed
 * to getCurrencyDisplayName$default.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.allara.teamwork.ui.module.payment.PaymentApiConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class TBPaymentUtils {
    public static final TBPaymentUtils INSTANCE = new TBPaymentUtils();

    private TBPaymentUtils() {
    }

    @NonNull
    public static String getAmountDisplayString(double amount) {
        // Rounds half-up to two places, but the text comes from the double's own string form, so
        // trailing zeros drop: 12.5 gives "$12.5" and 3.456 gives "$3.46".
        BigDecimal bigDecimal = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "bigDecimal.setScale(2, RoundingMode.HALF_UP)");
        return '$' + String.valueOf(bigDecimal.doubleValue());
    }

    @NonNull
    public static String getCurrencyPriceString(@Nullable Double price) {
        // A null price is formatted as 0.0, giving the HK symbol followed by "0.00".
        return PaymentApiConfig.Companion.getHK_CURRENCY_SYMBOL() + getPriceString(price != null ? price.doubleValue() : 0.0d);
    }

    @NonNull
    public static String getPriceString(double price) {
        BigDecimal bigDecimal = new BigDecimal(price).setScale(2, RoundingMode.HALF_UP);
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "bigDecimal.setScale(2, RoundingMode.HALF_UP)");
        // The pattern always shows two decimals and groups thousands, using the default locale's
        // separator symbols; with comma and point as separators, 1234.5 becomes "1,234.50".
        String format = new DecimalFormat("#,##0.00").format(bigDecimal.doubleValue());
        Intrinsics.checkExpressionValueIsNotNull(format, "formatter.format(bigDecimal.toDouble())");
        return format;
    }

    @NonNull
    public static String getLast4String(@Nullable String last4) {
        return "**** " + last4;
    }

    @NonNull
    public static String getDateString(@NonNull Context context, long dateTime) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The pattern comes from a string resource and is applied in the default locale; a new
        // formatter is built on every call.
        String format = new SimpleDateFormat(context.getString(R.string.payment_date_format), Locale.getDefault()).format(Long.valueOf(dateTime));
        Intrinsics.checkExpressionValueIsNotNull(format, "SimpleDateFormat(context\u2026fault()).format(dateTime)");
        return format;
    }

    @NonNull
    public static String getDateTimeString(@NonNull Context context, long dateTime) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String format = new SimpleDateFormat(context.getString(R.string.payment_date_time_format), Locale.getDefault()).format(Long.valueOf(dateTime));
        Intrinsics.checkExpressionValueIsNotNull(format, "SimpleDateFormat(context\u2026fault()).format(dateTime)");
        return format;
    }

    @NonNull
    public static String getErrorMessage(@NonNull Context context, @NonNull String errorMessage, int errorCode) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(errorMessage, "errorMessage");
        // An errorCode of -1 means there is no code to show, so the message comes back unchanged.
        // Code 42, for example, appends a space and the payment_error_code text formatted with 42,
        // in parentheses.
        return errorCode == -1 ? errorMessage : errorMessage + " (" + context.getString(R.string.payment_error_code, Integer.valueOf(errorCode)) + ')';
    }

    @NonNull
    public static String getCurrencyDisplayName$default(TBPaymentUtils utils, Context context, String unit, int mask, Object handler) {
        // Bit value 2 in mask marks unit as omitted, and the HK currency code from
        // PaymentApiConfig then replaces it before delegating.
        if ((mask & 2) != 0) {
            PaymentApiConfig.Companion companion = PaymentApiConfig.Companion;
            unit = companion.getHK_CURRENCY_CODE();
        }
        return utils.getCurrencyDisplayName(context, unit);
    }

    @NonNull
    public static String getCurrencyDisplayName(@NonNull Context context, @NonNull String unit) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(unit, "unit");
        // toUpperCase without a locale uses the default locale. The unit matches when its
        // upper-cased form equals the HK code and then yields the localized R.string.HKD text; any
        // other unit comes back upper-cased, so "usd" gives "USD".
        String upperCase = unit.toUpperCase();
        Intrinsics.checkExpressionValueIsNotNull(upperCase, "(this as java.lang.String).toUpperCase()");
        if (Intrinsics.areEqual((Object) upperCase, (Object) PaymentApiConfig.Companion.getHK_CURRENCY_CODE())) {
            String string = context.getString(R.string.HKD);
            Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(R.string.HKD)");
            return string;
        }
        String upperCase2 = unit.toUpperCase();
        Intrinsics.checkExpressionValueIsNotNull(upperCase2, "(this as java.lang.String).toUpperCase()");
        return upperCase2;
    }

    /**
     * Maps statuses 100, 200, 300, 400, 401 and 402 to the accepted, cancelled, failed,
     * in-progress, refunded and success text, each paired with its colour resource; any other
     * status returns null, so callers must handle a missing pair.
     */
    @Nullable
    public static Pair<String, Integer> getPaymentStatusTextAndColor(@NonNull Context context, int paymentStatus) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (paymentStatus == 100) {
            return new Pair<>(context.getString(R.string.payment_status_accepted), Integer.valueOf(ContextCompat.getColor(context, R.color.payment_status_accepted)));
        }
        if (paymentStatus == 200) {
            return new Pair<>(context.getString(R.string.payment_status_cancelled), Integer.valueOf(ContextCompat.getColor(context, R.color.payment_status_cancelled)));
        }
        if (paymentStatus == 300) {
            return new Pair<>(context.getString(R.string.payment_status_failed), Integer.valueOf(ContextCompat.getColor(context, R.color.payment_status_failed)));
        }
        if (paymentStatus == 400) {
            return new Pair<>(context.getString(R.string.payment_status_in_progress), Integer.valueOf(ContextCompat.getColor(context, R.color.payment_status_in_progress)));
        }
        if (paymentStatus == 401) {
            return new Pair<>(context.getString(R.string.payment_status_refunded), Integer.valueOf(ContextCompat.getColor(context, R.color.payment_status_refunded)));
        }
        // Inverted test: any status not handled above returns null here, so 402 is the only value
        // that reaches the success pair.
        if (paymentStatus != 402) {
            return null;
        }
        return new Pair<>(context.getString(R.string.payment_status_success), Integer.valueOf(ContextCompat.getColor(context, R.color.payment_status_success)));
    }
}
