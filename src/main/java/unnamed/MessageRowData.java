package unnamed;

/**
 * Pairs a message with its view state; the message may be swapped, but the state stays fixed for
 * the row's life.
 */
public class MessageRowData extends ChatRowData {
    private Message2 message;
    private MessageState viewState;

    public MessageRowData(Message2 message, MessageState viewState) {
        this.message = message;
        this.viewState = viewState;
    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
    }

    public MessageState getViewState() {
        return viewState;
    }
}
