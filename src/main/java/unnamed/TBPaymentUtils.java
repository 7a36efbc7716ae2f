package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.allara.teamwork.ui.module.payment.PaymentApiConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

@fll(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0:\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u0006\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\t\n\u0002\b\u0004\n\u0002\u0010\b\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0003\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u000e\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006J\u0018\u0010\u0007\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\t2\b\b\u0002\u0010\n\u001a\u00020\u0004J\u0015\u0010\u000b\u001a\u00020\u00042\b\u0010\f\u001a\u0004\u0018\u00010\u0006\u00a2\u0006\u0002\u0010\rJ\u0016\u0010\u000e\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\t2\u0006\u0010\u000f\u001a\u00020\u0010J\u0016\u0010\u0011\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\t2\u0006\u0010\u000f\u001a\u00020\u0010J\u001e\u0010\u0012\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\t2\u0006\u0010\u0013\u001a\u00020\u00042\u0006\u0010\u0014\u001a\u00020\u0015J\u0010\u0010\u0016\u001a\u00020\u00042\b\u0010\u0017\u001a\u0004\u0018\u00010\u0004J$\u0010\u0018\u001a\u0010\u0012\u0004\u0012\u00020\u0004\u0012\u0004\u0012\u00020\u0015\u0018\u00010\u00192\u0006\u0010\b\u001a\u00020\t2\u0006\u0010\u001a\u001a\u00020\u0015J\u000e\u0010\u001b\u001a\u00020\u00042\u0006\u0010\f\u001a\u00020\u0006\u00a8\u0006\u001c", e = {"Lcom/allara/teamwork/ui/module/payment/utils/TBPaymentUtils;", "", "()V", "getAmountDisplayString", "", "amount", "", "getCurrencyDisplayName", "context", "Landroid/content/Context;", "unit", "getCurrencyPriceString", "price", "(Ljava/lang/Double;)Ljava/lang/String;", "getDateString", "dateTime", "", "getDateTimeString", "getErrorMessage", "errorMessage", "errorCode", "", "getLast4String", "last4", "getPaymentStatusTextAndColor", "Lkotlin/Pair;", "paymentStatus", "getPriceString", "Teamwork3.0_acmeProductionRelease"})
public final class TBPaymentUtils {
    public static final TBPaymentUtils INSTANCE = new TBPaymentUtils();

    private TBPaymentUtils() {
    }

    @grl
    public final String getAmountDisplayString(double amount) {
        BigDecimal bigDecimal = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        fyd.b(bigDecimal, "bigDecimal.setScale(2, RoundingMode.HALF_UP)");
        return '$' + String.valueOf(bigDecimal.doubleValue());
    }

    @grl
    public final String getCurrencyPriceString(@grm Double price) {
        return PaymentApiConfig.Companion.getHkCurrencySymbol() + getPriceString(price != null ? price.doubleValue() : 0.0d);
    }

    @grl
    public final String getPriceString(double price) {
        BigDecimal bigDecimal = new BigDecimal(price).setScale(2, RoundingMode.HALF_UP);
        fyd.b(bigDecimal, "bigDecimal.setScale(2, RoundingMode.HALF_UP)");
        String format = new DecimalFormat("#,##0.00").format(bigDecimal.doubleValue());
        fyd.b(format, "formatter.format(bigDecimal.toDouble())");
        return format;
    }

    @grl
    public final String getLast4String(@grm String last4) {
        return "**** " + last4;
    }

    @grl
    public final String getDateString(@grl Context context, long dateTime) {
        fyd.f(context, "context");
        String format = new SimpleDateFormat(context.getString(2131690490), Locale.getDefault()).format(Long.valueOf(dateTime));
        fyd.b(format, "SimpleDateFormat(context\u2026fault()).format(dateTime)");
        return format;
    }

    @grl
    public final String getDateTimeString(@grl Context context, long dateTime) {
        fyd.f(context, "context");
        String format = new SimpleDateFormat(context.getString(2131690491), Locale.getDefault()).format(Long.valueOf(dateTime));
        fyd.b(format, "SimpleDateFormat(context\u2026fault()).format(dateTime)");
        return format;
    }

    @grl
    public final String getErrorMessage(@grl Context context, @grl String errorMessage, int errorCode) {
        fyd.f(context, "context");
        fyd.f(errorMessage, "errorMessage");
        return errorCode == -1 ? errorMessage : errorMessage + " (" + context.getString(2131689813, Integer.valueOf(errorCode)) + ')';
    }

    @grl
    public static String getCurrencyDisplayName$default(TBPaymentUtils utils, Context context, String unit, int mask, Object handler) {
        if ((mask & 2) != 0) {
            PaymentApiConfig.Companion companion = PaymentApiConfig.Companion;
            unit = companion.getHkCurrencyCode();
        }
        return utils.getCurrencyDisplayName(context, unit);
    }

    @grl
    public final String getCurrencyDisplayName(@grl Context context, @grl String unit) {
        fyd.f(context, "context");
        fyd.f(unit, "unit");
        String upperCase = unit.toUpperCase();
        fyd.b(upperCase, "(this as java.lang.String).toUpperCase()");
        if (fyd.a((Object) upperCase, (Object) PaymentApiConfig.Companion.getHkCurrencyCode())) {
            String string = context.getString(R.string.HKD);
            fyd.b(string, "context.getString(R.string.HKD)");
            return string;
        }
        String upperCase2 = unit.toUpperCase();
        fyd.b(upperCase2, "(this as java.lang.String).toUpperCase()");
        return upperCase2;
    }

    @grm
    public final flp<String, Integer> getPaymentStatusTextAndColor(@grl Context context, int paymentStatus) {
        fyd.f(context, "context");
        if (paymentStatus == 100) {
            return new flp<>(context.getString(2131690022), Integer.valueOf(ContextCompat.getColor(context, 2131034329)));
        }
        if (paymentStatus == 200) {
            return new flp<>(context.getString(2131690020), Integer.valueOf(ContextCompat.getColor(context, 2131034327)));
        }
        if (paymentStatus == 300) {
            return new flp<>(context.getString(2131690021), Integer.valueOf(ContextCompat.getColor(context, 2131034328)));
        }
        if (paymentStatus == 400) {
            return new flp<>(context.getString(2131690024), Integer.valueOf(ContextCompat.getColor(context, 2131034331)));
        }
        if (paymentStatus == 401) {
            return new flp<>(context.getString(2131690023), Integer.valueOf(ContextCompat.getColor(context, 2131034330)));
        }
        if (paymentStatus != 402) {
            return null;
        }
        return new flp<>(context.getString(2131690019), Integer.valueOf(ContextCompat.getColor(context, 2131034326)));
    }
}
