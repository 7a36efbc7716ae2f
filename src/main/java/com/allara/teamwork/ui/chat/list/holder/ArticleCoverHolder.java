/*
 * Binds an article card row in the chat list: a bubble with an optional cover image above a title,
 * an excerpt and a read-more link. The constructor fixes one bubble width for the holder and
 * routes cover and read-more taps to the adapter listener, together with the row position. On each
 * bind, a cover is shown only when the article has a preview URL. It is loaded from an encrypted
 * file under a per-message path when that file exists. Otherwise bitmapListener downloads it,
 * saves it to that path and loads it from there. The text container's corner shape depends on
 * whether a cover sits above it.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allara.teamwork.R;

import java.io.File;

import com.squareup.picasso.Target;
import unnamed.ArticleMessage;
import unnamed.ChatAdapter;
import unnamed.FileEncryptor;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import unnamed.CornerTransform;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.ServiceLocator;
import unnamed.EncryptedFileUriHandler;
import unnamed.ViewUtils;

/**
 * 卡片式消息
 */
public class ArticleCoverHolder extends ChatMessageViewHolder {
    /**
     * These event names are passed to onArticleEvent so one listener method can tell a cover tap
     * from a read-more tap.
     */
    public static final String COVER_CLICK_EVENT = "EVENT_COVER_CLICK";
    public static final String READMORE_CLICK_EVENT = "EVENT_READMORE_CLICK";

    /**
     * Cap in dp on the card width; the constructor converts it to pixels before comparing it with
     * the screen-based limit.
     */
    private static final int MAX_COVER_WIDTH = 480;

    /**
     * Pixel width applied to the bubble; coverImageWidth gets the same value and is used to size
     * the cover and its loads.
     */
    private int coverWidth;
    private int coverImageWidth;
    private int cornerRadius;
    /**
     * Radius for the cover's top corners: the bubble radius plus 5 dp, shared by the placeholder
     * and the corner transform.
     */
    private int topCornerRadius;

    private ImageView coverImage;
    private LinearLayout textContainer;
    private TextView titleText;
    private TextView descriptionText;
    private TextView readMoreText;

    public ArticleCoverHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener itemListener) {
        super(itemView, adapter, itemListener);
        // Example: on a 360 dp wide screen at 3x density, 360 dp is 1080 px, and two thirds of
        // that is 720 px; 480 dp is 1440 px, so coverWidth becomes 720.
        int screenMaxWidth = (int) ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) * 2 / 3;
        int effectMaxWidth = (int) ViewUtils.dpToPixels(context, MAX_COVER_WIDTH);
        coverWidth = screenMaxWidth >= effectMaxWidth ? effectMaxWidth : screenMaxWidth;
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.bubble_radius);
        coverImageWidth = coverWidth;
        topCornerRadius = context.getResources().getDimensionPixelSize(R.dimen.bubble_radius) + (int) ViewUtils.dpToPixels(context, 5);

        coverImage = (ImageView) itemView.findViewById(R.id.image_cover_preview);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A position of -1 means the holder is not bound to an adapter position, so the
                // tap is dropped instead of reporting a bogus index.
                if (ArticleCoverHolder.this.listener != null && getPosition() != -1) {
                    ArticleCoverHolder.this.listener.onArticleEvent(view, getPosition(), COVER_CLICK_EVENT, null);
                }
            }
        });
        textContainer = (LinearLayout) itemView.findViewById(R.id.container_text);
        titleText = (TextView) itemView.findViewById(R.id.title);
        descriptionText = (TextView) itemView.findViewById(R.id.text_description);
        readMoreText = (TextView) itemView.findViewById(R.id.text_readmore);
        readMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ArticleCoverHolder.this.listener != null && getPosition() != -1) {
                    ArticleCoverHolder.this.listener.onArticleEvent(view, getPosition(), READMORE_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageRowData msgRow, ChatAdapter adapter) {
        super.bind(msgRow, adapter);
        ChatMessage msg = msgRow.getMessage();
        ArticleMessage article = (ArticleMessage) msg.getContent();

        // Every card uses the incoming tint here, whatever the message direction.
        Drawable bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_message_bubble,
                R.color.msg_article_text_incoming);
        ViewUtils.setBackgroundCompat(bubbleContainer, bubbleDrawable);
        ((RelativeLayout.LayoutParams) bubbleContainer.getLayoutParams()).width = coverWidth;
        ((RelativeLayout.LayoutParams) bubbleContainer.getLayoutParams()).height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Any load still pending for this recycled row is cancelled on every bind; the listener
        // resolves the message from the itemView tag when called.
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(bitmapListener);
        // Also cancels a direct load into the cover view, so a cover that a recycled row started
        // for an earlier message cannot land on this one.
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(coverImage);

        GradientDrawable textContainerBg = new GradientDrawable();
        textContainerBg.setShape(GradientDrawable.RECTANGLE);
        textContainerBg.setColor(ContextCompat.getColor(context, R.color.bg_article_cover_incoming));
        // A non-empty preview URL decides both whether the cover shows and which corners of the
        // text area are rounded.
        if (!TextUtils.isEmpty(article.getPreviewUrl())) {
            // Only the bottom corners are rounded because the cover above supplies the rounded top
            // of the card.
            float[] textContainerShape = {0, 0, //top left
                    0, 0, //top right
                    cornerRadius, cornerRadius, //bottom right
                    cornerRadius, cornerRadius //bottom left
            };
            textContainerBg.setCornerRadii(textContainerShape);
            ViewUtils.setBackgroundCompat(textContainer, textContainerBg);

            int previewWidth;
            int previewHeight;
            previewWidth = coverImageWidth;
            if (article.getPreviewDimension() != null) {
                // Example: a 1200x800 preview with a cover width of 720 gives a scale of 0.6 and a
                // height of 480.
                float scale = (float) coverImageWidth / article.getPreviewDimension().width;
                previewHeight = (int) (article.getPreviewDimension().height * scale);
            } else {
                // Without stored dimensions, a 16:9 box is used: 720 wide gives 405 high.
                previewHeight = coverImageWidth * 9 / 16;
            }
            ((LinearLayout.LayoutParams) coverImage.getLayoutParams()).width = previewWidth;
            ((LinearLayout.LayoutParams) coverImage.getLayoutParams()).height = previewHeight;
            // The placeholder gets the final box size, so the row is laid out at full size before
            // the image arrives.
            Drawable placeholder = createPlaceholderDrawable(previewWidth, previewHeight);
            coverImage.setImageDrawable(placeholder);
            coverImage.setVisibility(View.VISIBLE);
            // This path comes from the connection profile id and the message, and bitmapListener
            // writes to the same path, so a later bind finds the file and skips the download.
            String targetPath = FilePaths.getBlastPreviewPath(context, adapter.getConnectionProfile().getTbId(), msg);
            File target = new File(targetPath);
            if (target.exists()) {
                Uri uri = EncryptedFileUriHandler.buildUri(targetPath);
                // A target height of 0 in Picasso's resize keeps the aspect ratio at the given
                // width.
                ServiceLocator.getImageLoader(context).load(uri).
                        transform(new CornerTransform(topCornerRadius, topCornerRadius, 0, 0)).
                        resize(coverImageWidth, 0).
                        into(coverImage);
            } else {
                // Picasso's memory cache is neither read nor written for this download, since the
                // bitmap is written to disk and then reloaded from there.
                ServiceLocator.getImageLoader(context).load(article.getPreviewUrl()).resize(1600, 1600).
                        memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).
                        into(bitmapListener);
            }
        } else {
            // With no cover, all four corners of the text area are rounded.
            float[] textContainerShape = {cornerRadius, cornerRadius, //top left
                    cornerRadius, cornerRadius, //top right
                    cornerRadius, cornerRadius, //bottom right
                    cornerRadius, cornerRadius //bottom left
            };
            textContainerBg.setCornerRadii(textContainerShape);
            ViewUtils.setBackgroundCompat(textContainer, textContainerBg);
            coverImage.setVisibility(View.GONE);
        }
        // Emptiness is checked on the raw subject, excerpts and base URL; each view is hidden when
        // its field is empty.
        final boolean hasTitle = !TextUtils.isEmpty(article.getSubject());
        final boolean hasDescription = !TextUtils.isEmpty(article.getExcerpts());
        final boolean hasUrl = !TextUtils.isEmpty(article.getBaseUrl());
        if (hasTitle) {
            titleText.setText(article.getSubject());
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        if (hasDescription) {
            // The text shown is the resolved excerpt, while the visibility test uses the raw
            // excerpt.
            descriptionText.setText(article.getResolvedExcerpts());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
        if (hasUrl) {
            readMoreText.setVisibility(View.VISIBLE);
        } else {
            readMoreText.setVisibility(View.GONE);
        }
        // When no read-more link closes the card, the lowest visible text view gets a 10 dp bottom
        // margin.
        if (!hasUrl) {
            if (hasDescription) {
                ((LinearLayout.LayoutParams) descriptionText.getLayoutParams()).bottomMargin = (int) ViewUtils.dpToPixels(context, 10);
            } else if (hasTitle) {
                ((LinearLayout.LayoutParams) titleText.getLayoutParams()).bottomMargin = (int) ViewUtils.dpToPixels(context, 10);
            }
        }
    }

    /**
     * Builds the flat rectangle shown until the cover loads. Its top corners match the
     * CornerTransform used on the real image, and setSize gives it an intrinsic size equal to the
     * preview box.
     */
    private GradientDrawable createPlaceholderDrawable(int width, int height) {
        GradientDrawable placeholderDrawable = new GradientDrawable();
        placeholderDrawable.setShape(GradientDrawable.RECTANGLE);
        placeholderDrawable.setColor(Color.parseColor("#F5F5F5"));
        float[] placeHolderShape = {topCornerRadius, topCornerRadius, //top left
                topCornerRadius, topCornerRadius, //top right
                0, 0, //bottom right
                0, 0 //bottom left
        };
        placeholderDrawable.setCornerRadii(placeHolderShape);
        placeholderDrawable.setSize(width, height);
        return placeholderDrawable;
    }

    /**
     * Kept as a field because Picasso holds Target objects only weakly and matches them by
     * identity in cancelRequest, which bind calls on each rebind.
     */
    private Target bitmapListener = new Target() {
        @Override
        public void onPrepareLoad(Drawable drawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Reads the message from the itemView tag at callback time instead of a captured
            // value, so the file is saved under the row's current message.
            if (itemView.getTag() != null && itemView.getTag() instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) itemView.getTag();
                String targetPath = FilePaths.getBlastPreviewPath(context, adapter.getConnectionProfile().getTbId(), msg);
                // Writes through FileEncryptor at quality 100 to the path that bind checks, then
                // shows the saved copy rather than the raw download.
                boolean success = FileEncryptor.saveBitmap(bitmap, targetPath, ImageConstants.COMPRESS_FORMAT, 100, true);
                if (success) {
                    Uri uri = EncryptedFileUriHandler.buildUri(targetPath);
                    ServiceLocator.getImageLoader(context).load(uri).
                            transform(new CornerTransform(topCornerRadius, topCornerRadius, 0, 0)).
                            resize(coverImageWidth, 0).
                            into(coverImage);
                }
            }
        }

        // On failure the placeholder stays and no file is written, so the next bind of this
        // message starts the download again.
        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
        }
    };

}
