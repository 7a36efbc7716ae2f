/*
 * Binds a file-share row in the chat list. The bubble shows the file name, an info line with the
 * size, the extension and an optional page count, and an optional preview image. A state area
 * switches between a download icon, a progress button and a MIME-type icon, following the row's
 * AttachmentState. Only the first file in the metadata is shown. Its preview is read from an
 * encrypted thumbnail file when present; otherwise bitmapListener downloads it, saves it there and
 * reloads it. When a reply preview exists, the body and the reply are measured to choose the
 * reply's width.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;
import com.allara.teamwork.ui.view.TopCropImageView;
import com.allara.teamwork.ui.view.progress.ProgressButton;

import java.io.File;

import unnamed.AttachmentState;
import com.squareup.picasso.Target;
import unnamed.ChatAdapter;
import unnamed.DocumentHelper;
import unnamed.FileEncryptor;
import unnamed.FilePaths;
import unnamed.FileUtil;
import unnamed.ImageConstants;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.MimeIcons;
import unnamed.OutgoingMessage;
import unnamed.PushFileMetaData;
import unnamed.ServiceLocator;
import unnamed.EncryptedFileUriHandler;
import unnamed.ViewUtils;

/**
 * 文件分享消息
 */
public class AttachmentBubbleHolder extends ChatMessageViewHolder {
    /**
     * Passed to onFileEvent so the listener can tell a bubble tap apart from other file events.
     */
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";

    private View bodyLayout;
    private TopCropImageView previewImage;
    private ImageView stateIcon;
    private ProgressButton progressButton;
    private ImageView statusIcon;
    private TextView titleText;
    private TextView infoText;

    /**
     * These initializers run after the superclass constructor returns, so the inherited context is
     * already set.
     */
    private int bubbleMaxWidth = (int) ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) * 2 / 3;
    /**
     * Example: with a 720 px bubble limit at 3x density, 20 dp is 60 px, giving a 660 px wide, 330
     * px high preview box (2:1).
     */
    private int imageWidth = bubbleMaxWidth - (int) ViewUtils.dpToPixels(context, 20);
    private int imageHeight = imageWidth / 2;

    public AttachmentBubbleHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);
        bubbleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AttachmentBubbleHolder.this.listener != null && getPosition() != -1) {
                    AttachmentBubbleHolder.this.listener.onFileEvent(view, getPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });

        bodyLayout = itemView.findViewById(R.id.bubble_body);
        previewImage = (TopCropImageView) itemView.findViewById(R.id.image_preview);
        stateIcon = (ImageView) itemView.findViewById(R.id.img_status);
        progressButton = (ProgressButton) itemView.findViewById(R.id.btn_progress);
        statusIcon = (ImageView) itemView.findViewById(R.id.file_icon);
        titleText = (TextView) itemView.findViewById(R.id.text_title);
        infoText = (TextView) itemView.findViewById(R.id.text_info);

        // The download glyph, its tinted oval background and its 6 dp padding are set once here;
        // bind only toggles the icon's visibility.
        ViewUtils.setBackgroundCompat(stateIcon, ViewUtils.getTintedDrawableFromContext(this.context, R.drawable.shape_oval,
                R.color.msg_file_mask_bg));
        int iconPadding = (int) ViewUtils.dpToPixels(context, 6);
        stateIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        stateIcon.setImageResource(R.drawable.ic_msg_file_download);
        // The preview view's layout size is fixed here; bind changes only the imageWidth and
        // imageHeight fields, which the image loads use for resize.
        previewImage.getLayoutParams().width = imageWidth;
        previewImage.getLayoutParams().height = imageHeight;
    }

    @Override
    public void bind(MessageRowData msgRow, final ChatAdapter adapter) {
        super.bind(msgRow, adapter);
        ChatMessage msg = msgRow.getMessage();
        PushFileMetaData fileMeta = (PushFileMetaData) msg.getContent();
        AttachmentState state = (AttachmentState) msgRow.getViewState();
        // The files list must hold at least one entry, because get(0) throws on an empty list.
        final PushFileMetaData.FileInfo fileInfo = fileMeta.getFiles().get(0);

        Drawable bubbleDrawable;
        // The message direction selects both the bubble tint and the text appearances for the two
        // text views.
        if (msg instanceof OutgoingMessage) {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_message_bubble,
                    R.color.msg_shape_text_outgoing);
            TextViewCompat.setTextAppearance(titleText, R.style.Text_Outgoing_Large);
            TextViewCompat.setTextAppearance(infoText, R.style.Text_Outgoing_Small);
        } else {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_message_bubble,
                    R.color.msg_shape_text_incoming);
            TextViewCompat.setTextAppearance(titleText, R.style.Text_Incoming_Large);
            TextViewCompat.setTextAppearance(infoText, R.style.Text_Incoming_Small);
        }
        ViewUtils.setBackgroundCompat(bubbleContainer, bubbleDrawable);
        int bubblePadding = (int) ViewUtils.dpToPixels(context, 8);
        bubbleContainer.setPadding(0, bubblePadding, 0, bubblePadding);
        ((BoundedLinearLayout) bubbleContainer).setBound(bubbleMaxWidth, 0);

        titleText.setText(fileInfo.getName());
        // The info line joins the formatted size and the upper-cased extension with " • ", and the
        // page count is appended only when it parses as positive.
        String suffix = FileUtil.formatFileSize(fileInfo.getFileSize()).concat(" • " +
                DocumentHelper.resolveExtension(fileInfo.getContentType(), fileInfo.getFileUrl()).toUpperCase());
        if (!TextUtils.isEmpty(fileInfo.getPreviewDescription())) {
            int totalPages = DocumentHelper.getPageCount(fileInfo.getPreviewDescription());
            if (totalPages > 0) {
                suffix = suffix.concat(" • " + context.getResources().getQuantityString(R.plurals.msg_pdf_page_number, totalPages, totalPages));
            }
        }
        infoText.setText(suffix);

        // The scale is taken from imageWidth itself, so the width stays the same and the height
        // follows the preview's aspect ratio. Example: 660 wide and a 1000x1414 preview give a
        // scale of 0.66 and a height of 933. The values stay in the fields for later binds and for
        // bitmapListener.
        if (fileInfo.getPreviewDimension() != null) {
            float scale = (float) imageWidth / fileInfo.getPreviewDimension().width;
            imageWidth = (int) (fileInfo.getPreviewDimension().width * scale);
            imageHeight = (int) (fileInfo.getPreviewDimension().height * scale);
        }
        // Any pending download for this holder is dropped before choosing a source for the new
        // message.
        ServiceLocator.getImageLoader(this.context).cancelRequest(bitmapListener);
        if (!TextUtils.isEmpty(fileInfo.getPreviewUrl())) {
            // Index 0 matches the single file this row shows, and bitmapListener builds the same
            // path.
            String targetPath = FilePaths.getFileThumbnailPath(context, adapter.getConnectionProfile().getTbId(), msg, 0);
            File target = new File(targetPath);
            if (target.exists()) {
                Uri uri = EncryptedFileUriHandler.buildUri(targetPath);
                // centerCrop fills the resized box exactly, cropping the overflow.
                ServiceLocator.getImageLoader(this.context).load(uri).resize(imageWidth, imageHeight).centerCrop().into(previewImage);
            } else {
                // Cancels the direct load and clears the recycled image, so the previous row's
                // preview does not stay visible while the download runs.
                ServiceLocator.getImageLoader(this.context).cancelRequest(previewImage);
                previewImage.setImageDrawable(null);
                ServiceLocator.getImageLoader(this.context).load(fileInfo.getPreviewUrl()).resize(1600, 1600).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(bitmapListener);
            }
            previewImage.setVisibility(View.VISIBLE);
        } else {
            previewImage.setImageDrawable(null);
            previewImage.setVisibility(View.GONE);
        }

        switch (state.getState()) {
            case Normal:
                stateIcon.setVisibility(View.VISIBLE);
                progressButton.setProgress(0);
                progressButton.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                break;
            case Downloading:
                stateIcon.setVisibility(View.GONE);
                // Example: 512 of 2048 bytes gives 0.25, so the progress is 25.
                float percent = (float) state.getTransferred() / (float) state.getSize();
                int progress = (int) (percent * 100);
                progressButton.setProgress(progress);
                // The animation is started only when it is not already running, so repeated binds
                // during a download don't restart it.
                if (!progressButton.isAnimating()) {
                    progressButton.startAnimation();
                }
                progressButton.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                break;
            case Completed:
                stateIcon.setVisibility(View.GONE);
                progressButton.setProgress(0);
                progressButton.setVisibility(View.GONE);
                // Once the download has completed, the MIME-type icon replaces the download and
                // progress indicators.
                statusIcon.setImageResource(MimeIcons.iconFor(fileInfo.getContentType()));
                statusIcon.setVisibility(View.VISIBLE);
                break;
        }

        // Runs only when the layout has a reply preview view and the message carries a reply.
        if (replyPreview != null && fileMeta.getReply() != null) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(bubbleMaxWidth, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(bodyLayout.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            bodyLayout.measure(widthSpec, heightSpec);
            widthSpec = View.MeasureSpec.makeMeasureSpec(bubbleMaxWidth, View.MeasureSpec.UNSPECIFIED);
            heightSpec = View.MeasureSpec.makeMeasureSpec(replyPreview.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            replyPreview.measure(widthSpec, heightSpec);
            // When the body measures wider than the reply preview, the reply is stretched to
            // match_parent (-1); otherwise it wraps its content (-2). The height always wraps.
            if (bodyLayout.getMeasuredWidth() > replyPreview.getMeasuredWidth()) {
                ((LinearLayout.LayoutParams) replyPreview.getLayoutParams()).width = -1;
                ((LinearLayout.LayoutParams) replyPreview.getLayoutParams()).height = -2;
            } else {
                ((LinearLayout.LayoutParams) replyPreview.getLayoutParams()).width = -2;
                ((LinearLayout.LayoutParams) replyPreview.getLayoutParams()).height = -2;
            }
        }
    }

    /**
     * Held in a field for the same reason as in the article card: Picasso keeps targets weakly and
     * cancelRequest matches this instance.
     */
    private Target bitmapListener = new Target() {
        @Override
        public void onPrepareLoad(Drawable drawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (itemView.getTag() != null && itemView.getTag() instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) itemView.getTag();
                String targetPath = FilePaths.getFileThumbnailPath(context, adapter.getConnectionProfile().getTbId(), msg, 0);
                // Saved at quality 100 to the thumbnail path that bind checks, then reloaded with
                // the current imageWidth and imageHeight.
                boolean success = FileEncryptor.saveBitmap(bitmap, targetPath, ImageConstants.COMPRESS_FORMAT, 100, true);
                if (success) {
                    Uri uri = EncryptedFileUriHandler.buildUri(targetPath);
                    ServiceLocator.getImageLoader(context).load(uri).resize(imageWidth, imageHeight).centerCrop().into(previewImage);
                }
            }
        }

        // On failure the cleared preview stays empty and no file is saved, so the next bind tries
        // the download again.
        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {

        }
    };
}
