package unnamed;

/**
 * Note row at the end of a payment detail.
 */
public final class PaymentReminderItem extends PaymentBaseItem {
    private final String message;

    public PaymentReminderItem(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }
}
