/*
 * Adds nothing to ListItem; its runtime type is its only distinction.
 */
package unnamed;

public class FooterListItem extends ListItem {}
