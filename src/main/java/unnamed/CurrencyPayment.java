/*
 * A payment that carries a currency but no amount. validate runs the shared checks in PaymentBase
 * first and checks the currency only if they all pass. buildPayload encrypts the trade number,
 * currency, remark and device language into the payload that the inherited pay flow sends.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

public class CurrencyPayment extends PaymentBase implements Payable {
    private String currency;

    public CurrencyPayment(String appId, String apiKey, String publicKey, String merTradeNo, PaymentType paymentType,
                           String extra, String remark, String currency) {
        super(appId, apiKey, publicKey, merTradeNo, paymentType, extra, remark);
        // The currency is uppercased once here, so validation and the payload both see, e.g.,
        // "usd" as "USD".
        this.currency = currency.toUpperCase();
    }

    @Override
    public ValidationResult validate() {
        ValidationResult result = super.validate2();
        if (result == ValidationResult.VALID) {
            // Reached only when every base check has passed. The currency must then be exactly
            // three characters long.
            if (currency == null || currency.length() != 3) {
                result = ValidationResult.INVALID_CURRENCY;
            } else {
                result = ValidationResult.VALID;
            }
        }
        return result;
    }

    @Override
    public String buildPayload() {
        RsaEncryptor encryptor = new RsaEncryptor(RsaEncryptor.Algorithm.RSA_ECB_OAEPWithSHA1AndMGF1Padding, publicKey);
        HashMap<String, String> params = new HashMap<>();
        params.put("merTradeNo", merTradeNo);
        params.put("currency", currency);
        params.put("remark", remark);
        params.put("lang", PaymentConfig.getLanguage());

        String payload;
        try {
            // Any encryption failure gives a null payload instead of an exception, and the base
            // class still builds and sends the request with it.
            payload = encryptor.encrypt(params);
        } catch (Exception ex) {
            payload = null;
        }

        return payload;
    }

    @Override
    public void pay(final PayCallback callback, Context context) {
        super.pay(callback, context);
    }
}
