/*
 * Receives a payment outcome. PaymentBase calls onPaidDetailed for result code "0" with the
 * gateway's identifiers, and calls onPaid in every other case.
 */
package unnamed;

public interface PayCallback {
    void onPaid(String resultCode, String chiMessage, String engMessage, String merTradeNo);
    void onPaidDetailed(String resultCode, String chiMessage, String engMessage, String paymentInfoId, String appId, String merTradeNo);
}
