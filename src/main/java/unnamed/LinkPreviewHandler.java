/*
 * Handles bubble and link-preview clicks on text-message rows. A bubble click only lets tryResend
 * act on the message. A preview click reads og:type from the preview's Open Graph data and chooses
 * one of three outcomes. "image" opens the link in the quick image preview. "video" shows the
 * link-preview panel of the fragment's message action menu. Any other value opens the link through
 * whatever handles its scheme.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.view.LinkPreviewView;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

public class LinkPreviewHandler extends ChatEventHandler {

    public LinkPreviewHandler(ChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onEvent(View view, int position, String event, Bundle args) {
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                handleBubbleClick(view, position, event, args);
                break;
            case "EVENT_LINK_PREVIEW_CLICK":
                openLinkPreview(view, position, event, args);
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
    }

    private void openLinkPreview(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        TextMessage textMessage = (TextMessage) rowData.getMessage().getContent();
        TextMessage.LinkPreview linkPreview = textMessage.getLinkPreview();

        // make sure it is valid
        if (linkPreview != null) {

            // figure out the types
            int openMethod = 0;
            // openMethod is 0 for a plain link, 1 for an image and 2 for a video. Matching is
            // exact and case-sensitive, so an og:type of "video.other" or "Image" falls back to 0.
            String ogType = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:type");
            if (ogType.equals("image")) {
                openMethod = 1;
            } else if (ogType.equals("video")) {
                openMethod = 2;
            }

            // open it
            switch (openMethod) {
                case 0:

                    // normal link
                    String url = linkPreview.getLink();
                    url = url.substring(0, 5).toLowerCase() + url.substring(5);
                    IntentHelper.openUrlWithScheme(getContext(), url);
                    break;
                case 1:

                    // show quick preview
                    Intent previewIntent = new Intent(getActivity(), QuickImagePreviewActivity.class);
                    // The link itself is used as the image URL, cached at the preview path derived
                    // for this message.
                    String localPath = FilePaths.getPreviewImagePath(getContext().getApplicationContext(), chatFragment.getAccount().getTbId(), rowData.getMessage());
                    ImagePickerItem imagePickerItem = new ImagePickerItem(textMessage.getLinkPreview().getLink(), localPath, null, null, true, false);
                    previewIntent.putExtra("EXTRA_IMAGE_ITEM", imagePickerItem);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), new Pair<View, String>(view, "VIEW_TRANSITION_MAIN_IMAGE"));
                    ActivityCompat.startActivity(getActivity(), previewIntent, options.toBundle());
                    break;
                case 2:

                    // show video preview
                    String title = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:title");
                    String webUrl = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:url");
                    String siteName = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:site_name");
                    String videoUrl = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:video:url");
                    // The site name falls back in steps. It first uses og:site_name. If that is
                    // empty, it takes the display host of og:url, or of the link when og:url is
                    // empty. If host extraction throws or yields nothing, the whole link is used.
                    if (TextUtils.isEmpty(siteName)) {
                        String link = linkPreview.getLink();
                        if (!TextUtils.isEmpty(webUrl)) {
                            link = webUrl;
                        }
                        try {
                            siteName = LinkPreviewView.getDisplayHost(link);
                        } catch (Exception e) {
                            e.printStackTrace();
                            siteName = null;
                        }
                        if (TextUtils.isEmpty(siteName)) {
                            siteName = link;
                        }
                    }
                    // With an image URL, the panel gets that image and the original link. Without
                    // one, it gets no image and og:video:url, or og:url when that is empty.
                    String imageUrl = LinkImageUtils.getImageUrl(linkPreview);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        chatFragment.getMessageActionMenu().showLinkPreview(title, siteName, imageUrl, linkPreview.getLink());
                    } else {
                        chatFragment.getMessageActionMenu().showLinkPreview(title, siteName, null, !TextUtils.isEmpty(videoUrl) ? videoUrl : webUrl);
                    }
                    break;

            }
        }
    }

}
