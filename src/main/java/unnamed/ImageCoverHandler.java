/*
 * Handles two events on article cover rows. A cover click opens the article's preview URL in the
 * quick image preview, with a shared-element transition from the clicked view. A read-more click
 * opens the article's base URL in the blast web view, titled with its subject, with extras
 * identifying the chat session and message. Both read an ArticleMessage from the row at the
 * clicked position.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.util.HashMap;

public class ImageCoverHandler extends ChatEventHandler {

    public ImageCoverHandler(ChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onEvent(View view, int position, String event, Bundle args) {
        switch (event) {
            case "EVENT_COVER_CLICK":
                openImagePreview(view, position, event, args);
                break;
            case "EVENT_READMORE_CLICK":
                showForwardDialog(view, position, event, args);
                break;
        }
    }

    private void openImagePreview(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage message = rowData.getMessage();
        ArticleMessage articleMessage = (ArticleMessage) message.getContent();

        // show quick preview
        Intent previewIntent = new Intent(chatFragment.getActivity(), QuickImagePreviewActivity.class);
        // The cache path comes from getBlastPreviewPath rather than the V2 variant that
        // AttachmentEventHandler uses for the same event.
        String localPath = FilePaths.getBlastPreviewPath(chatFragment.getActivity(), chatFragment.getAccount().getTbId(), message);
        com.allara.teamwork.ui.multimedia.ImagePickerItem imagePickerItem = new com.allara.teamwork.ui.multimedia.ImagePickerItem(articleMessage.getPreviewUrl(), localPath, null, null, true, false);
        previewIntent.putExtra("EXTRA_IMAGE_ITEM", imagePickerItem);
        // The "VIEW_TRANSITION_MAIN_IMAGE" name must match the target view in the preview activity
        // for the shared-element animation to run.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(chatFragment.getActivity(), new Pair<View, String>(view, "VIEW_TRANSITION_MAIN_IMAGE"));
        ActivityCompat.startActivity(chatFragment.getActivity(), previewIntent, options.toBundle());
    }

    private void showForwardDialog(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage message = rowData.getMessage();
        ArticleMessage articleMessage = (ArticleMessage) message.getContent();

        Bundle forwardExtras = new Bundle();
        // The message's local id and pinned flag are stored as the session id and the group flag.
        // The message id is stored as a string, so getMessageId() must not be null here.
        forwardExtras.putInt("EXTRA_CHATSESSION_TBID", message.getLocalId());
        forwardExtras.putBoolean("EXTRA_CHATSESSION_IS_GROUP", message.isPinned());
        forwardExtras.putString("EXTRA_MESSAGE_ID", message.getMessageId().toString());
        // The web params are copied into a fresh HashMap before being handed to the web view.
        HashMap<String, String> params = new HashMap<>();
        params.putAll(UrlBuilder.buildWebParams(chatFragment.getContext()));
        IntentHelper.openBlastWebView((BaseActivity) chatFragment.getActivity(), articleMessage.getBaseUrl(), articleMessage.getSubject(), params, UrlBuilder.buildHeaderParams(chatFragment.getAccount()), forwardExtras);
    }

}
