package unnamed;

/**
 * Last row of a transaction list while more transactions may be loaded.
 */
public final class PaymentLoadMoreItem extends PaymentBaseItem {
}
