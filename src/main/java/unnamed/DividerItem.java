/*
 * Stateless ChatItem subtype; instances differ from other items only by class.
 */
package unnamed;

public class DividerItem
  extends ChatItem
{
  public DividerItem() {}
}
