/*
 * Handles list-level chat actions: the load-more row, a reply click, a long click and a click
 * while selecting. The selection actions share the fragment's MessageActionMenu. They keep its
 * action mode, its set of selected rows and each row's highlight flag in step. Each change is
 * followed by invalidateActionMode and notifyItemChanged so the menu and the row background
 * redraw. A reply click opens the message info screen for the quoted message.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.MessageInfoActivity;
import com.allara.teamwork.ui.chat.view.MessageActionMenu;

import org.json.JSONObject;

public class MessageActionHandler extends ChatEventHandler {

    public MessageActionHandler(ChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onEvent(View view, int position, String event, Bundle args) {
        switch (event) {
            case "EVENT_LOAD_MORE_BUTTON_CLICK":
                loadMore(view, position, event, args);
                break;
            case "EVENT_MESSAGE_REPLY_CLICK":
                openMessageInfo(view, position, event, args);
                break;
            case "EVENT_MESSAGE_LONG_CLICK":
                enterSelectionMode(view, position, event, args);
                break;
            case "EVENT_MESSAGE_SELECTED_CLICK":
                toggleMessageSelection(view, position, event, args);
                break;
        }
    }

    private void loadMore(View view, int position, String event, Bundle args) {

        // set loading
        FlagRowData rowData = (FlagRowData) chatFragment.getMessageAdapter().getItem(position);
        rowData.setEnabled(true);
        chatFragment.getMessageAdapter().notifyItemChanged(position);

        // refresh the data
        chatFragment.getMessageListUpdater().loadHistory();
    }

    private void toggleMessageSelection(View view, int position, String event, Bundle args) {

        // get data
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        MessageActionMenu selectionPanel = chatFragment.getSelectionPanel();

        // Clicks made while action mode is off are ignored here; entering selection needs a long
        // click.
        if (selectionPanel.getActionModeActive()) {

            // selecting or unselecting?
            if (selectionPanel.isSelected(rowData)) {
                // Removing a row from the panel and clearing its highlight must happen together,
                // or the background and the selection drift apart.
                selectionPanel.removeSelected(rowData);
                rowData.getViewState().setHighlighted(false);
            } else {
                selectionPanel.addSelected(rowData);
                rowData.getViewState().setHighlighted(true);
            }

            // update action menu
            selectionPanel.invalidateActionMode();

            // update background
            chatFragment.getMessageAdapter().notifyItemChanged(position);

            // de-activate impossible states
            if (selectionPanel.getSelectedCount() <= 0) {
                selectionPanel.finishActionMode();
            }
        }
    }

    private void enterSelectionMode(View view, int position, String event, Bundle args) {

        //get data
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        MessageActionMenu selectionPanel = chatFragment.getSelectionPanel();

        // was the panel enabled?
        if (selectionPanel.getActionModeActive()) {
            // A long click while selecting ends selection mode instead of toggling the row.
            selectionPanel.finishActionMode();
        } else {

            // if the media picker is showing then hide it
            if (chatFragment.getMediaPickerMenu().isPanelShown()) {
                // Calling showMediaPicker while the picker panel is shown is how the panel gets
                // closed before selection starts.
                chatFragment.showMediaPicker();
            }

            // enter selection mode
            selectionPanel.startActionMode();

            // select menu already selected?
            if (!selectionPanel.isSelected(rowData)) {

                // update action menu
                selectionPanel.addSelected(rowData);
                // A row that is already selected is not added again, so only new rows change the
                // count and the highlight.
                selectionPanel.invalidateActionMode();

                // update background
                rowData.getViewState().setHighlighted(true);
                chatFragment.getMessageAdapter().notifyItemChanged(position);
            }
        }
    }

    private void openMessageInfo(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage chatMessage = rowData.getMessage();
        // getReply returns the quoted message as JSON. Null means the message is not a reply, and
        // the click does nothing.
        JSONObject messageJso = chatMessage.getContent().getReply();
        if (messageJso != null) {
            Intent messageInfoIntent = new Intent(getContext(), MessageInfoActivity.class);
            // The session id and group flag come from the fragment's conversation, not from the
            // message. The quoted JSON is passed as a string, with message state display turned
            // off.
            messageInfoIntent.putExtra("EXTRA_CHATSESSION_TBID", chatFragment.getConversation().getId());
            messageInfoIntent.putExtra("EXTRA_CHATSESSION_IS_GROUP", chatFragment.getConversation().isGroup());
            messageInfoIntent.putExtra("EXTRA_SHOW_MESSAGE_STATE", false);
            messageInfoIntent.putExtra("EXTRA_MESSAGE_JO", messageJso.toString());
            getContext().startActivity(messageInfoIntent);
        }
    }

}
