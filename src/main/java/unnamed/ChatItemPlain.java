package unnamed;

/**
 * Chat item type that adds no fields or behaviour to ChatItem.
 */
public class ChatItemPlain extends ChatItem {
}
