/*
 * A total-amount payment that behaves the same as TotalPricePayment. After the shared PaymentBase
 * checks, validate checks the amount, the currency and the optional notification URL. buildPayload
 * encrypts these with the trade number, remark and language into the payload that pay sends
 * through the base class.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

public class TotalPricePaymentAlt extends PaymentBase implements Payable {
    private double totalPrice;
    private String currency;
    private String notifyUrl;

    public TotalPricePaymentAlt(String appId, String apiKey, String publicKey, String merTradeNo, PaymentType paymentType,
                                String extra, String remark, double totalPrice, String currency, String notifyUrl) {
        super(appId, apiKey, publicKey, merTradeNo, paymentType, extra, remark);
        this.totalPrice = totalPrice;
        // Uppercasing happens here once, so validate and buildPayload both work with the
        // uppercased code.
        this.currency = currency.toUpperCase();
        this.notifyUrl = notifyUrl;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult result = super.validate2();
        if (result == ValidationResult.VALID) {
            // These checks are reached only when validate2 returned VALID. The price cannot be 0
            // or above 99999999.99; for example, 100000000 fails. The currency needs three
            // characters, and a non-null notifyUrl may have at most 80.
            if (totalPrice == 0 || totalPrice > 99999999.99)
                result = ValidationResult.INVALID_TOTAL_PRICE;
            else if (currency == null || currency.length() != 3)
                result = ValidationResult.INVALID_CURRENCY;
            else if (notifyUrl != null && notifyUrl.length() > 80)
                result = ValidationResult.INVALID_NOTIFYURL;
            else
                result = ValidationResult.VALID;
        }
        return result;
    }

    @Override
    public String buildPayload() {
        RsaEncryptor encryptor = new RsaEncryptor(RsaEncryptor.Algorithm.RSA_ECB_OAEPWithSHA1AndMGF1Padding, publicKey);
        HashMap<String, String> params = new HashMap<>();
        params.put("merTradeNo", merTradeNo);
        // The amount goes into the payload in the text form that PriceFormatter gives it.
        params.put("totalPrice", PriceFormatter.format(totalPrice));
        params.put("currency", currency);
        // If notifyUrl is null, RsaEncryptor leaves the key out of the JSON entirely.
        params.put("notifyUrl", notifyUrl);
        params.put("remark", remark);
        params.put("lang", PaymentConfig.getLanguage());

        String payload;
        try {
            payload = encryptor.encrypt(params);
        } catch (Exception ex) {
            // A failed encryption gives a null payload rather than an exception, and the request
            // is still built with it.
            payload = null;
        }

        return payload;
    }

    @Override
    public void pay(final PayCallback callback, Context context) {
        super.pay(callback, context);
    }
}
