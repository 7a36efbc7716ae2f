/*
 * A signed request to the payment authorization endpoint. buildParams collects the plain fields,
 * device details and a timestamp, signs the whole map with HMAC-SHA512 using the secret key, and
 * adds the result as "sign". The endpoint switches between sandbox and production URLs according
 * to the environment setting.
 */
package unnamed;

import java.util.HashMap;

public class PaymentRequest extends BaseRequest implements PaymentRequestSource {
    private String appId;
    private String secretKey;
    private String merTradeNo;
    private String payload;
    private PaymentType paymentType;
    private String extras;
    private String sdkVersion;

    @Override
    public String getUrl() {
        // Chosen on each call, so the URL follows the environment setting at the time it is read.
        return EnvironmentConfig.isSandbox()
                ? PaymentConfig.sandboxUrl
                : PaymentConfig.prodUrl;
    }

    @Override
    public HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("merTradeNo", merTradeNo);

        // Maps the enum to its wire code: S, R or SR.
        switch (paymentType) {
            case SINGLE_PAYMENT:
                params.put("paymentType", "S");
                break;
            case RECURRENT_PAYMENT:
                params.put("paymentType", "R");
                break;
            case SINGLE_AND_RECURRENT_PAYMENT:
                params.put("paymentType", "SR");
                break;
        }

        params.put("payload", payload);
        params.put("extras", extras);
        params.put("sdkVer", sdkVersion);
        params.put("os", PaymentConfig.osType);
        params.put("osVer", PaymentConfig.getOsVersion());
        params.put("timestamp", TimeUtil.getTimestamp());
        // Signing must come last so the signature covers every field above, including the
        // timestamp. The sign entry is added after signing, so the signature does not cover it.
        params.put("sign", sign(params));

        return params;
    }

    public PaymentRequest(String appId, String secretKey, String merTradeNo, String payload, PaymentType paymentType, String extras, String sdkVersion) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.merTradeNo = merTradeNo;
        this.payload = payload;
        this.paymentType = paymentType;
        this.extras = extras;
        this.sdkVersion = sdkVersion;
    }

    private String sign(HashMap<String, String> params) {
        Signer signer = new Signer(Signer.HashType.HashTypeHMACSHA512, secretKey);
        String sign;
        try {
            sign = signer.sign(params);
        } catch (Exception ex) {
            // A signing failure, such as a null or empty secret key, puts a null sign value in the
            // map instead of throwing.
            return null;
        }
        return sign;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
