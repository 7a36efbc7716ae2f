/*
 * Chat list row pairing a message with a view state that the event handlers cast to a concrete
 * type; the message can be replaced, the view state only set at construction.
 */
package unnamed;

public class MessageRowData extends ChatRowData {
    private ChatMessage message;
    private ChatRowViewState viewState;

    public MessageRowData(ChatMessage message, ChatRowViewState viewState) {
        this.message = message;
        this.viewState = viewState;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    public ChatRowViewState getViewState() {
        return viewState;
    }
}
