package unnamed;

import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans the delivery events of the incoming-message handler out to registered listeners, on the
 * calling thread and in registration order.
 */
public class ChangeDispatcher implements MessageDeliveryListener {
    private TeamworkApplication application;
    private CopyOnWriteArrayList<MessageDeliveryListener> listeners;

    public ChangeDispatcher(TeamworkApplication application) {
        this.application = application;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(MessageDeliveryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MessageDeliveryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onMessageSendResult(ChatKey conversation, ChatMessage message) {
        for (MessageDeliveryListener listener : listeners) {
            listener.onMessageSendResult(conversation, message);
        }
    }

    @Override
    public void onMessageDelivered(ChatKey conversation, ChatMessage message, boolean result) {
        for (MessageDeliveryListener listener : listeners) {
            listener.onMessageDelivered(conversation, message, result);
        }
    }

    @Override
    public void onMessageAcknowledged(ChatKey conversation, ChatMessage message, boolean originMessage) {
        for (MessageDeliveryListener listener : listeners) {
            listener.onMessageAcknowledged(conversation, message, originMessage);
        }
    }
}
