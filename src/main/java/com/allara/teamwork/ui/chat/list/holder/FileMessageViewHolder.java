/*
 * Shows a message whose content is PushFileMetaData as a file bubble. The bubble has a round
 * thumbnail, a title from the first file's name and, for incoming messages only, a subtitle. bind
 * first runs ChatMessageViewHolder.bind, then styles the bubble and picks the thumbnail source: a
 * saved local thumbnail, a preview download, or a letter avatar. A downloaded preview goes to the
 * bitmapListener Target, which saves it to the thumbnail path of the message currently tagged on
 * itemView and then loads it from that file into thumbnailView. Taps on the file container reach
 * the listener as BUBBLE_CLICK_EVENT contact-card events.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;

import com.squareup.picasso.Target;
import unnamed.ChatAdapter;
import unnamed.FileEncryptor;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import com.squareup.picasso.Picasso;
import unnamed.LetterAvatarDrawable;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.PushFileMetaData;
import unnamed.ServiceLocator;
import unnamed.EncryptedFileUriHandler;
import unnamed.ViewUtils;

public class FileMessageViewHolder extends ChatMessageViewHolder {

    /**
     * Event name sent through onContactCardEvent when the file container is tapped.
     */
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";

    /**
     * Receives the downloaded preview bitmap and reads the message from itemView's tag when the
     * bitmap arrives. The image is only displayed if saving to the thumbnail path succeeds;
     * otherwise the placeholder circle from bind stays.
     */
    private Target bitmapListener = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            if(itemView.getTag() != null && itemView.getTag() instanceof ChatMessage) {
                ChatMessage message = (ChatMessage) itemView.getTag();
                String previewPath = FilePaths.getContactThumbnailPath(context, adapter.getConnectionProfile().getTbId(), message, 0);
                if(FileEncryptor.saveBitmap(bitmap, previewPath, ImageConstants.COMPRESS_FORMAT, 100, true)) {
                    final Uri uri = EncryptedFileUriHandler.buildUri(previewPath);
                    ServiceLocator.getImageLoader(context)
                            .load(uri).noFade().into(thumbnailView);
                }
            }
        }

        // A failed download leaves the placeholder circle set in bind.
        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    private View fileContainer;
    private CircularImageView thumbnailView;
    private TextView titleText;
    private TextView subtitleText;

    private int maxBubbleWidth;
    private int avatarSize;

    public FileMessageViewHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);


        // The bubble is capped at three fifths of the screen width in pixels, e.g. 800 px gives
        // 480 px; the thumbnail is 36 dp square.
        maxBubbleWidth = (int) ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) * 3 / 5;
        avatarSize = (int) ViewUtils.dpToPixels(context, 36);

        fileContainer = itemView.findViewById(R.id.file_container);
        thumbnailView =  itemView.findViewById(R.id.thumbnail_view);
        titleText = itemView.findViewById(R.id.title_text);
        subtitleText = itemView.findViewById(R.id.subtitle_text);

        fileContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FileMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    FileMessageViewHolder.this.listener.onContactCardEvent(view, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageRowData data, final ChatAdapter adapter) {
        super.bind(data, adapter);

        ChatMessage message = data.getMessage();
        PushFileMetaData metaData = (PushFileMetaData) message.getContent();
        // Only the first file is shown; the list must hold at least one entry, or get(0) throws.
        PushFileMetaData.FileInfo fileInfo = metaData.getFiles().get(0);

        String name;
        String previewUrl = fileInfo.getPreviewUrl();

        // Set the bubble drawable
        Drawable fileBubbleDrawable;
        if(message instanceof OutgoingMessage) {
            // Outgoing
            fileBubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.fill_full_round_dynamic, R.color.outgoing_bubble);
            // Both branches set both text styles and the subtitle visibility, so nothing from an
            // earlier bind carries over.
            TextViewCompat.setTextAppearance(titleText, R.style.TextStyle_Bubble_Title_Outgoing);
            TextViewCompat.setTextAppearance(subtitleText, R.style.TextStyle_Bubble_Info_Outgoing);
            subtitleText.setVisibility(View.GONE);
        } else {
            // Incoming
            fileBubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.fill_full_round_dynamic, R.color.incoming_bubble);
            TextViewCompat.setTextAppearance(titleText, R.style.TextStyle_Bubble_Title_Incoming);
            TextViewCompat.setTextAppearance(subtitleText, R.style.TextStyle_Bubble_Info_Incoming);
            subtitleText.setVisibility(View.VISIBLE);
        }

        ViewUtils.setBackgroundCompat(bubbleContainer, fileBubbleDrawable);

        // Set the padding
        int padding = (int) ViewUtils.dpToPixels(context, 10);
        int paddingShort = (int) ViewUtils.dpToPixels(context, 8);
        // Padding is 10 dp on the sides and 8 dp top and bottom. The next line's cast requires
        // bubbleContainer to be a BoundedLinearLayout, which it caps at maxBubbleWidth.
        bubbleContainer.setPadding(padding, paddingShort, padding, paddingShort);

        // Set the maximum width for the bubble
        ((BoundedLinearLayout) bubbleContainer).setBound(maxBubbleWidth, 0);

        // Without a file name, the placeholder username string is used for both the title and the
        // letter avatar.
        if(!TextUtils.isEmpty(fileInfo.getName())) {
            name = fileInfo.getName();
        } else {
            name = context.getString(R.string.placeholder_username);
        }

        // Pending loads for this holder's target and thumbnail view are cancelled first, so a load
        // started for the row's previous message cannot land after the rebind.
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(bitmapListener);
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(thumbnailView);

        LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) thumbnailView.getLayoutParams();
        // The thumbnail is forced to avatarSize square on each bind.
        avatarParams.height = avatarParams.width = avatarSize;

        thumbnailView.setImageDrawable(null);
        thumbnailView.setTag(message);

        if(!TextUtils.isEmpty(previewUrl)) {
            int circleSize = avatarSize;
            // An empty circle of the thumbnail's size fills the view until the image arrives.
            thumbnailView.setImageDrawable(createCircleDrawable(circleSize));

            String previewPath = FilePaths.getContactThumbnailPath(context, adapter.getConnectionProfile().getTbId(), message, 0);
            // A thumbnail already saved for this message is loaded through an encrypted-file URI.
            // Otherwise the preview URL is fetched, resized to 1600 by 1600 with a center crop,
            // and handed to bitmapListener, which saves it at this same path.
            if(new File(previewPath).exists()) {
                final Uri uri = EncryptedFileUriHandler.buildUri(previewPath);

                ServiceLocator.getImageLoader(context)
                        .load(uri).noFade().into(thumbnailView);
            } else {
                ServiceLocator.getImageLoader(context)
                        .load(previewUrl).resize(1600, 1600).centerCrop()
                        .into(bitmapListener);
            }
        } else {
            int color = ContextCompat.getColor(context, R.color.avatar_background);
            thumbnailView.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, color, Color.WHITE, name));
        }

        titleText.setText(name);

        // When a reply is shown, both views are measured against the bubble cap. If the file row
        // is wider, the preview stretches to match its parent; otherwise it wraps its own content.
        if(replyPreview != null && metaData.getReply() != null) {
            fileContainer.measure(View.MeasureSpec.makeMeasureSpec(maxBubbleWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(fileContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY));
            replyPreview.measure(View.MeasureSpec.makeMeasureSpec(maxBubbleWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(replyPreview.getMeasuredWidth(), View.MeasureSpec.EXACTLY));

            int imageWidth = fileContainer.getMeasuredWidth();
            int linkWidth = replyPreview.getMeasuredWidth();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) replyPreview.getLayoutParams();
            if(imageWidth > linkWidth) {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Builds the empty oval of the given size used as the thumbnail placeholder.
     */
    private Drawable createCircleDrawable(int size) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setSize(size, size);
        return gd;
    }
}
