/*
 * Handles a bubble click on a file-attachment row. It looks up the row at the clicked position and
 * lets tryResend claim the message first. Otherwise it picks an action from the row's attachment
 * state: while downloading it sends the first file's URL, in the normal state it shares the file,
 * and once completed it opens it. Any other event is ignored.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;

public class AttachmentBubbleHandler extends ChatEventHandler {

    public AttachmentBubbleHandler(ChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onEvent(View view, int position, String event, Bundle args) {
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                handleBubbleClick(view, position, event, args);
                break;
        }
    }

    private void handleBubbleClick(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage message = rowData.getMessage();

        // skip messages that can't be handled
        if (tryResend(message)) {
            return;
        }

        // get the file data and the view state
        PushFileMetaData fileMeta = (PushFileMetaData) message.getContent();
        AttachmentState attachmentState = (AttachmentState) rowData.getViewState();
        // Only the first file is used. A null or empty file list does nothing, and so does a state
        // other than the three cases below.
        if (fileMeta.getFiles() != null && fileMeta.getFiles().size() > 0) {
            PushFileMetaData.FileInfo file0 = fileMeta.getFiles().get(0);
            switch (attachmentState.getState()) {
                case Downloading:
                    AttachmentActions.sendMessage(file0.getFileUrl());
                    break;
                case Normal:
                    AttachmentActions.shareFileMessage(getContext(), chatFragment.getAccount().getTbId(), message, 0);
                    break;
                case Completed:
                    AttachmentActions.openFileItem(chatFragment, chatFragment.getAccount().getTbId(), message, 0, 11);
                    break;
            }
        }
    }

}
