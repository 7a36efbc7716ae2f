/*
 * Payment list item wrapping a single TransactionHistory, set once at construction and exposed
 * through its getter.
 */
package unnamed;

public final class PaymentHistoryItem
  extends PaymentBaseItem
{
  private final TransactionHistory transactionHistory;
  
  public final TransactionHistory getTransactionHistory()
  {
    return transactionHistory;
  }
  
  public PaymentHistoryItem(TransactionHistory transactionHistory)
  {
    this.transactionHistory = transactionHistory;
  }
}
