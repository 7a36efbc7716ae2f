package unnamed;

import java.util.ArrayList;

/**
 * Top row of a payment detail: what it is for, its reference, status, method and date.
 * eventType 1 is received, 2 sent, 3 charged and 4 refunded; 0 hides the type row.
 */
public final class PaymentHeaderItem extends PaymentBaseItem {
    private final String eventText;
    private int eventType;
    private String referenceText;
    private int statusCode;
    private String statusMessage;
    private String cardNumber;
    private String cardType;
    private int paymentMethodCode;
    private long date;
    private ArrayList<TransactionReference> transactionReferences;

    public PaymentHeaderItem(String eventText) {
        this.eventText = eventText;
    }

    public final String getEventText() {
        return eventText;
    }

    public final int getEventType() {
        return eventType;
    }

    public final void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public final String getReferenceText() {
        return referenceText;
    }

    public final void setReferenceText(String referenceText) {
        this.referenceText = referenceText;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final String getStatusMessage() {
        return statusMessage;
    }

    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public final String getCardNumber() {
        return cardNumber;
    }

    public final void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public final String getCardType() {
        return cardType;
    }

    public final void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public final int getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public final void setPaymentMethodCode(int paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public final long getDate() {
        return date;
    }

    public final void setDate(long date) {
        this.date = date;
    }

    public final ArrayList<TransactionReference> getTransactionReferences() {
        return transactionReferences;
    }

    public final void setTransactionReferences(ArrayList<TransactionReference> transactionReferences) {
        this.transactionReferences = transactionReferences;
    }
}
