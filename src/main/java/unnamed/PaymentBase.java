/*
 * The shared core of each payment kind. It holds the merchant credentials and trade fields, runs
 * the common field checks and sends the request. Subclasses supply the encrypted payload through
 * buildPayload and add their own checks after validate2. pay builds a signed PaymentRequest, hands
 * it to a RequestTask and routes the reply to the caller's PayCallback.
 */
package unnamed;

import android.content.Context;

public abstract class PaymentBase {
    public String appId, apiKey, publicKey, merTradeNo;
    public PaymentType paymentType;
    public String extra, remark;

    public PaymentBase(String appId, String apiKey, String publicKey, String merTradeNo, PaymentType paymentType, String extra, String remark) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.publicKey = publicKey;
        this.merTradeNo = merTradeNo;
        this.paymentType = paymentType;
        this.extra = extra;
        // The remark is stored already encoded, so the 80-character limit in validate2 applies to
        // the encoded form.
        this.remark = EncodeUtil.encode(remark);
    }

    protected ValidationResult validate2() {
        ValidationResult result;

        // The checks run in this order and the first failure wins. For example, a 9-character
        // appId returns INVALID_APP_ID even if every other field is also bad. A null extra or
        // remark passes.
        if (appId == null || appId.length() != 10)
            result = ValidationResult.INVALID_APP_ID;
        else if (apiKey == null || apiKey.length() != 88)
            result = ValidationResult.INVALID_API_KEY;
        else if (publicKey == null || publicKey.length() != 736)
            result = ValidationResult.INVALID_PUBLIC_KEY;
        else if (merTradeNo == null || merTradeNo.length() == 0 || merTradeNo.length() > 64)
            result = ValidationResult.INVALID_MERTRADE_NO;
        else if (paymentType == null)
            result = ValidationResult.INVALID_PAYMENT_TYPE;
        else if (extra != null && extra.length() > 4000)
            result = ValidationResult.INVALID_EXTRA;
        else if (remark != null && remark.length() > 80)
            result = ValidationResult.INVALID_REMARK;
        else
            result = ValidationResult.VALID;

        return result;
    }

    /**
     * Called each time a payment is sent, so the payload is built fresh for every pay call.
     */
    abstract String buildPayload();

    protected void pay(final PayCallback callback, final Context context) {
        sendPayment(callback, context);
    }

    private void sendPayment(final PayCallback callback, Context context) {
        // The apiKey acts as the request's HMAC signing secret, and the extras parameter is sent
        // as an empty string.
        PaymentRequest request = new PaymentRequest(appId, apiKey, merTradeNo, buildPayload(), paymentType, "", PaymentConfig.getSdkVersion());

        RequestTask task = new RequestTask(new ResponseHandler() {
            @Override
            public void onResponse(BaseResponse response) {
                // The handler expects the task to deliver an XmlResponse. Any other BaseResponse
                // subtype would fail this cast.
                XmlResponse paymentResponse = (XmlResponse)response;
                if (paymentResponse.success) {
                    // Only a successful reply whose result code is exactly "0" gets the detailed
                    // callback, with the reply's paymentInfoId, appId and merTradeNo. Other codes
                    // get onPaid with this object's own merTradeNo.
                    if (paymentResponse.resultCode.equals(ResultCodes.CODE_SUCCESS))
                        callback.onPaidDetailed(paymentResponse.resultCode, paymentResponse.chiMessage, paymentResponse.engMessage, paymentResponse.paymentInfoId, paymentResponse.appId, paymentResponse.merTradeNo);
                    else
                        callback.onPaid(paymentResponse.resultCode, paymentResponse.chiMessage, paymentResponse.engMessage, merTradeNo);
                } else {
                    // A reply marked unsuccessful also reports through onPaid, with whatever code
                    // and messages it carries.
                    callback.onPaid(paymentResponse.resultCode, paymentResponse.chiMessage, paymentResponse.engMessage, merTradeNo);
                }
            }
        }, context);
        task.send(request);
    }
}
