/*
 * Empty base class for the payment history and transaction items.
 */
package unnamed;

public class PaymentBaseItem {}
