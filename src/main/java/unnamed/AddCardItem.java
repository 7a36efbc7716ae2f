/*
 * Empty subtype of BillingBaseItem; only its class sets it apart.
 */
package unnamed;

public final class AddCardItem
  extends BillingBaseItem
{}
