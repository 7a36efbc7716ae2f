/*
 * Payment list item wrapping a TransactionItem fixed at construction, plus a showDivider flag that
 * starts false and can be changed later.
 */
package unnamed;

public final class PaymentTransactionItem
  extends PaymentBaseItem
{
  private boolean showDivider;
  private final TransactionItem transactionItem;
  
  public final boolean isShowDivider()
  {
    return showDivider;
  }
  
  public final void setShowDivider(boolean showDivider)
  {
    this.showDivider = showDivider;
  }
  
  public final TransactionItem getTransactionItem()
  {
    return transactionItem;
  }
  
  public PaymentTransactionItem(TransactionItem transactionItem)
  {
    this.transactionItem = transactionItem;
  }
}
