/*
 * Holds the constants and environment lookups the payment code shares: the wallet app's intent
 * target, the gateway endpoints, version values and local error codes. It also reads the device OS
 * version and reduces the locale to a two-value language choice.
 */
package unnamed;

import android.os.Build;

import java.util.Locale;

public class PaymentConfig {
    public static final String environment = "testing";

    public static final String platform = "APP";
    public static final String osType = "A";

    /**
     * The wallet app's intent action, package name and activity class name.
     */
    public static final String walletAction = "com.hktpayment.action.TAP_N_GO_PAY";
    public static final String walletPackage = "com.hktpayment.tapngo";
    public static final String walletActivity = "com.pccwmobile.tapandgo.activity.ptom.MerchantPaymentActivity";

    public static final String prodUrl = "https://gateway.tapngo.com.hk/paymentApi/payment/payAuth";
    public static final String sandboxUrl = "https://gateway.sandbox.tapngo.com.hk/paymentApi/payment/payAuth";

    public static final String sdkVersionCode = "461";

    /**
     * Local result codes set by XmlResponse. A failed signature check sets API997, and a parse
     * error or an empty reply sets API999.
     */
    public static final String errInvalidSign = "API997";

    public static final String errParam = "API998";

    public static final String errInternal = "API999";

    public static String getOsVersion() {
        String os = Build.VERSION.RELEASE;
        return os;
    }

    /**
     * Collapses the default locale to "zh" for any language code starting with "zh" and to "en"
     * for everything else. For example, "fr" becomes "en".
     */
    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (language.startsWith("zh"))
            language = "zh";
        else
            language = "en";
        return  language;
    }

    /**
     * This value is what PaymentBase sends as sdkVer. It is separate from sdkVersionCode.
     */
    public static String getSdkVersion() {
        return "1.0.0";
    }
}
