/*
 * Routes five row events for article-style messages. A cover click opens an animated full-screen
 * preview. The expand button flips a flag on the row's MediaItem and mirrors it on the view
 * holder. An attachment click decodes one attachment from the event args and opens it. The "more"
 * button lists every attachment in a picker dialog. An option click keeps the chosen button as the
 * row's only one and sends its text to the chat. Every action reads its row from the fragment's
 * adapter at the given position, so that position must point at a MessageRowData whose message
 * content is an ArticleMessage.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.list.holder.FormMessageViewHolder;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AttachmentEventHandler extends ChatEventHandler {

    public AttachmentEventHandler(ChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onEvent(View view, int position, String event, Bundle args) {
        switch (event) {
            case "EVENT_COVER_CLICK":
                openImagePreview(view, position, event, args);
                break;
            case "EVENT_EXPAND_BUTTON_CLICK":
                toggleExpand(view, position, event, args);
                break;
            case "EVENT_ATTACHMENT_CLICK":
                openAttachment(view, position, event, args);
                break;
            case "EVENT_ATTACHMENT_MORE_CLICK":
                showAttachmentChooser(view, position, event, args);
                break;
            case "EVENT_OPTIONS_CLICK":
                selectButtonOption(view, position, event, args);
                break;
        }
    }

    private void openImagePreview(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage message = rowData.getMessage();
        ArticleMessage articleMessage = (ArticleMessage) message.getContent();

        // show quick preview
        Intent previewIntent = new Intent(chatFragment.getActivity(), QuickImagePreviewActivity.class);
        // The cached preview location comes from getBlastV2PreviewPath, not the
        // getBlastPreviewPath used by ImageCoverHandler. The preview item pairs the article's
        // remote preview URL with this local path.
        String localPath = FilePaths.getBlastV2PreviewPath(chatFragment.getActivity(), chatFragment.getAccount().getTbId(), message);
        com.allara.teamwork.ui.multimedia.ImagePickerItem imagePickerItem = new com.allara.teamwork.ui.multimedia.ImagePickerItem(articleMessage.getPreviewUrl(), localPath, null, null, true, false);
        previewIntent.putExtra("EXTRA_IMAGE_ITEM", imagePickerItem);
        // The clicked view is tagged "VIEW_TRANSITION_MAIN_IMAGE" as a shared element. The preview
        // activity can only animate from it if its target view carries the same transition name.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(chatFragment.getActivity(), new Pair<View, String>(view, "VIEW_TRANSITION_MAIN_IMAGE"));
        ActivityCompat.startActivity(chatFragment.getActivity(), previewIntent, options.toBundle());
    }

    private void toggleExpand(View view, int position, String event, Bundle args) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        MediaItem mediaItem = (MediaItem) rowData.getViewState();
        // The MediaItem's selectable flag serves as the expanded state, and each click inverts it.
        if (mediaItem.isSelectable()) {
            mediaItem.setSelectable(false);
        } else {
            mediaItem.setSelectable(true);
        }
        // The holder is updated directly only when the view's tag is a FormMessageViewHolder. For
        // any other tag, only the view state changes.
        if (view.getTag() != null && view.getTag() instanceof FormMessageViewHolder) {
            FormMessageViewHolder holder = (FormMessageViewHolder) view.getTag();
            holder.setExpanded(mediaItem.isSelectable());
        }
    }

    private void openAttachment(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ArticleMessage articleMessage = (ArticleMessage) rowData.getMessage().getContent();

        // get the associated attachment
        ArticleMessage.Attachment attachment = null;
        // EXTRA_ATTACHMENT holds one attachment as JSON, parsed through the data store. Missing
        // args give an empty string, so nothing is decoded and the click does nothing.
        String adapterData = args != null ? args.getString("EXTRA_ATTACHMENT") : "";
        if (!TextUtils.isEmpty(adapterData)) {
            // Content types application/tw-url, application/tw-form and application/tw-article
            // open in the in-app web view, using the current session info, web params and header
            // params. Any other type goes to openBlastItem. It passes the attachment's index in
            // the message's list, found by matching its URL, with 12 as the last argument.
            attachment = ServiceLocator.getDataStore().fromJson(adapterData, ArticleMessage.Attachment.class);
        }

        // if there was an attachment
        if (attachment != null) {

            // is it web content?
            if (attachment.getContentType().equals("application/tw-url") || attachment.getContentType().equals("application/tw-form") || attachment.getContentType().equals("application/tw-article")) {

                // open with webview
                IntentHelper.openWebView((BaseActivity) chatFragment.getActivity(),
                        SessionStore.getCurrentSessionInfo(chatFragment.getActivity().getApplicationContext()),
                        attachment.getUrl(),
                        null,
                        UrlBuilder.buildWebParams(chatFragment.getActivity().getApplicationContext()),
                        UrlBuilder.buildHeaderParams(chatFragment.getAccount()));
            } else {

                // download the attachment
                AttachmentActions.openBlastItem(chatFragment, chatFragment.getAccount().getTbId(), rowData.getMessage(),
                        ArticleMessage.Attachment.indexOfUrl(articleMessage.getAttachments(), attachment.getUrl()),
                        12);
            }
        }
    }

    private void showAttachmentChooser(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        final ArticleMessage articleMessage = (ArticleMessage) rowData.getMessage().getContent();
        // The dialog opens only when the article has at least one attachment. A null or empty list
        // ignores the click.
        if (articleMessage.getAttachments() != null && articleMessage.getAttachments().size() > 0) {

            // show attachment dialog
            final AttachmentPickerDialog attachmentPickerDialog = new AttachmentPickerDialog(chatFragment.getAccount().getTbId(),
                    rowData.getMessage(),
                    articleMessage.getSubject(),
                    articleMessage.getAttachments(),
                    chatFragment.getTeamworkApplication().getMessageStore());
            // The listener repeats openAttachment's web-or-file split. It receives the message
            // from the dialog and uses the captured final articleMessage to look up the chosen
            // attachment's index by URL.
            attachmentPickerDialog.setListener(new AttachmentPickerDialog.AttachmentSelectListener() {
                @Override
                public void onAttachmentSelected(ChatMessage message, ArticleMessage.Attachment attachment) {

                    // is it web content?
                    if (attachment.getContentType().equals("application/tw-url") || attachment.getContentType().equals("application/tw-form") || attachment.getContentType().equals("application/tw-article")) {

                        // open with webview
                        IntentHelper.openWebView((BaseActivity) chatFragment.getActivity(),
                                SessionStore.getCurrentSessionInfo(chatFragment.getActivity().getApplicationContext()),
                                attachment.getUrl(),
                                null,
                                UrlBuilder.buildWebParams(chatFragment.getActivity().getApplicationContext()),
                                UrlBuilder.buildHeaderParams(chatFragment.getAccount()));
                    } else {

                        // download the attachment
                        AttachmentActions.openBlastItem(chatFragment, chatFragment.getAccount().getTbId(), message,
                                ArticleMessage.Attachment.indexOfUrl(articleMessage.getAttachments(), attachment.getUrl()),
                                12);
                    }
                }
            });
            // The dialog's own getTag() serves as the fragment tag for show.
            attachmentPickerDialog.show(chatFragment.getFragmentManager(), attachmentPickerDialog.getTag());
        }
    }

    private void selectButtonOption(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage message = rowData.getMessage();
        MediaItem item = (MediaItem) rowData.getViewState();

        // select the button
        ArrayList<ArticleMessage.Button2> selectedButtons = null;
        // EXTRA_BUTTON holds a JSON array of Button2. A missing value stays null and the click
        // does nothing.
        String adapterData = args != null ? args.getString("EXTRA_BUTTON") : null;
        if (!TextUtils.isEmpty(adapterData)) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Button2 objects instead of plain maps.
            Type collectionType = new TypeToken<ArrayList<ArticleMessage.Button2>>() {
            }.getType();
            selectedButtons = (ArrayList<ArticleMessage.Button2>) ServiceLocator.getDataStore().fromJson(adapterData, collectionType);
        }
        // Exactly one decoded button is required. A null list, an empty list or a list of two or
        // more buttons leaves the row and the chat untouched.
        if (selectedButtons != null && selectedButtons.size() == 1) {
            ArticleMessage.Button2 selectedButton = selectedButtons.get(0);
            ArrayList<ArticleMessage.Button2> buttonItems = new ArrayList<>();
            buttonItems.add(selectedButton);
            // The row's button list is replaced by a fresh one-element list holding only the
            // chosen option.
            item.setButtons(buttonItems);

            // send the selected option to the chat
            ChatKey chatTarget = new ChatKey(message.getLocalId(), message.isPinned());
            chatFragment.getTeamworkApplication().getGroupDb().sendText(chatTarget, selectedButton.getDisplay(), null, null, null, selectedButton.getMeta());
        }
    }

}
