package unnamed;

/**
 * Amount row of a payment detail: subtotal, discount, client charge and total.
 */
public final class PaymentAmountItem extends PaymentBaseItem {
    private final Amount amount;
    private boolean isLastItem;

    public PaymentAmountItem(Amount amount) {
        this.amount = amount;
    }

    public final Amount getAmount() {
        return amount;
    }

    public final boolean isLastItem() {
        return isLastItem;
    }

    public final void setLastItem(boolean isLastItem) {
        this.isLastItem = isLastItem;
    }
}
