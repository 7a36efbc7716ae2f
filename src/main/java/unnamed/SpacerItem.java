/*
 * Stateless ChatItem subtype distinguished from other items only by its class.
 */
package unnamed;

public class SpacerItem
  extends ChatItem
{
  public SpacerItem() {}
}
