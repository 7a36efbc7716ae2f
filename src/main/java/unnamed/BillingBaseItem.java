/*
 * Empty base class shared by AddCardItem, AlipayItem, CardHintItem and TapNGoItem, declaring no
 * members.
 */
package unnamed;

public class BillingBaseItem {}
