package unnamed;

/**
 * Chat item type that adds no fields or behaviour to ChatItemBase.
 */
public class ChatItemPlain extends ChatItemBase {
}
