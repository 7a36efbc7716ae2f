/*
 * Abstract root of the chat list items here, declaring no state or behaviour.
 */
package unnamed;

public abstract class ChatItem
{
  public ChatItem() {}
}
