package unnamed;

/**
 * Gives the state a message is in before a cloud state change, written as the old state "o" of
 * each entry built by CloudStateChangeUtil.buildStateChange.
 */
public class MessageVersionResolver {

    public static int resolveVersion(ChatMessage message) {
        return message.getStatus();
    }
}
