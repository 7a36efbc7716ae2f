/*
 * Handles a bubble click on an image message. If tryResend does not take the message, one preview
 * item is built per file in its metadata. The gallery opens at the first image, with the chat
 * session id, group flag and message id passed as extras. Any other event is ignored.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;

import java.util.ArrayList;

public class ImageGalleryHandler extends ChatEventHandler {

    public ImageGalleryHandler(ChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onEvent(View view, int position, String event, Bundle args) {

        // figure out what event to handle
        switch (event) {

            // a click on the bubble
            case "EVENT_BUBBLE_CLICK":
                openImageGallery(view, position, event, args);
                break;
        }
    }

    private void openImageGallery(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage message = rowData.getMessage();

        // skip messages that can't be handled
        if (tryResend(message)) {
            return;
        }

        // get data
        PushFileMetaData fileMetaData = (PushFileMetaData) message.getContent();
        ArrayList<PushFileMetaData.FileInfo> fileInfos = fileMetaData.getFiles();

        // preview them, except for statuses 2, 3 and 8
        if (message.getStatus() != 2 && message.getStatus() != 8 && message.getStatus() != 3) {
            ArrayList<ImagePickerItem> images = new ArrayList<>();
            for (int i = 0; i < fileInfos.size(); i++) {
                PushFileMetaData.FileInfo image = fileInfos.get(i);
                // The cache path depends on the file's index; for example, the third file uses
                // getImagePreviewPath(..., message, 2). The same URL and path fill both URL/path
                // pairs of each item.
                String cachePath = FilePaths.getImagePreviewPath(chatFragment.getContext(), chatFragment.getAccount().getTbId(), message, i);
                images.add(new ImagePickerItem(image.getFileUrl(), cachePath, image.getFileUrl(), cachePath, true, false));
            }
            Bundle extras = new Bundle();
            extras.putInt("EXTRA_CHAT_SESSION_TBID", message.getLocalId());
            extras.putBoolean("EXTRA_CHAT_SESSION_IS_GROUP", message.isPinned());
            extras.putString("EXTRA_MESSAGE_ID", message.getMessageId().toString());
            // The gallery opens on index 0, the first file, with -1 as the last argument.
            IntentHelper.openImagePreview(chatFragment,
                    images,
                    0,
                    extras,
                    -1);
        }
    }

}
