package unnamed;

/**
 * Pairs a message with its view state; the message may be swapped, but the state stays fixed for
 * the row's life.
 */
public class MessageRowData extends ChatRowData {
    private Message3 message;
    private ChatRowViewState viewState;

    public MessageRowData(Message3 message, ChatRowViewState viewState) {
        this.message = message;
        this.viewState = viewState;
    }

    public Message3 getMessage() {
        return message;
    }

    public void setMessage(Message3 message) {
        this.message = message;
    }

    public ChatRowViewState getViewState() {
        return viewState;
    }
}
