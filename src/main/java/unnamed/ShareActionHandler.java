/*
 * Handles taps on a shared-file message bubble. A failed outgoing message is handed to tryResend;
 * any other message opens ShareContactDetailActivity with the first file's download URL and a
 * local destination path.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.multimedia.ShareContactDetailActivity;

public class ShareActionHandler extends ChatEventHandler {

    public ShareActionHandler(com.allara.teamwork.ui.chat.ChatFragment fragment) {
        super(fragment);
    }

    /**
     * Only EVENT_BUBBLE_CLICK is acted on, and other actions are ignored.
     */
    public void onChatEvent(View v, int position, String action, Bundle args) {
        switch (action) {
            case "EVENT_BUBBLE_CLICK":
                handleBubbleClick(v, position, action, args);
                break;
        }
    }

    private void handleBubbleClick(View v, int position, String action, Bundle args) {
        // The position must index a MessageRowData whose content is PushFileMetaData with at least
        // one file. Otherwise the casts or get(0) below throw.
        ChatMessage message = ((MessageRowData) chatFragment.getMessageAdapter().getItem(position)).getMessage();
        // A true result means tryResend already dealt with the tap by resending or showing a
        // toast, so nothing more is done.
        if (tryResend(message)) {
            return;
        }
        String downloadPath = ((PushFileMetaData) message.getContent()).getFiles().get(0).getFileUrl();
        String destPath = FilePaths.getContactCardPath(getActivity(), chatFragment.getAccount().getTbId(), message, 0);
        Intent intent1 = new Intent(getActivity(), ShareContactDetailActivity.class);
        intent1.putExtra("export_mode", false);
        intent1.putExtra("download_path", downloadPath);
        intent1.putExtra("dest_path", destPath);
        if (message instanceof FriendMessage) {
            intent1.putExtra("IS_FRIEND_MESSAGE", true);
        } else {
            intent1.putExtra("IS_FRIEND_MESSAGE", false);
        }
        chatFragment.startActivity(intent1);
    }
}
