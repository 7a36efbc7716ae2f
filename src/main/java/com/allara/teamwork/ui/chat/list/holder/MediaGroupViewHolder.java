/*
 * Renders a chat row for a group of files as one preview image, with the total size and the file
 * count beneath it. bind sizes the bubble from the first file and clears any previous image. It
 * then loads the preview from a saved file, or downloads it into imageLoadListener. That target
 * saves the bitmap, works out the size if it is still unknown, and reloads the image from the
 * file. The expected size passes from bind to the target in an ImageSize tag on imageView. Once an
 * image appears, imageLoadCallback reapplies the faded look for statuses 2, 8 and 3.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.PushFileMetaData;
import unnamed.ChatAdapter;
import unnamed.FilePaths;
import unnamed.FileEncryptor;
import unnamed.FileUtil;
import com.squareup.picasso.Callback;
import unnamed.ImageConstants;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.ServiceLocator;
import unnamed.EncryptedFileUriHandler;
import unnamed.ViewUtils;

public class MediaGroupViewHolder extends ChatMessageViewHolder {
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";

    /**
     * maxWidth and maxHeight bound the preview in pixels.
     */
    private int cornerRadius;
    private int maxWidth;
    private int maxHeight;

    private View contentView;
    private RoundedImageView imageView;
    private TextView titleText;
    private TextView countText;
    private ProgressBar progressBar;

    /**
     * Runs after an image has been set into imageView. bind clears the drawable before loading, so
     * its own setFaded call often finds nothing to act on; the fade is applied here instead.
     */
    private Callback imageLoadCallback = new Callback() {
        @Override
        public void onSuccess() {
            if (itemView.getTag() == null || !(itemView.getTag() instanceof ChatMessage)) {
                return;
            }
            ChatMessage message = (ChatMessage) itemView.getTag();
            // Statuses 2, 8 and 3 are the ones bind shows with a progress bar. They get saturation
            // and alpha 0.2; every other status gets full colour.
            if (message.getStatus() != 2 &&
                    message.getStatus() != 8 &&
                    message.getStatus() != 3) {
                setFaded(1.0f, 1.0f);
            } else {
                setFaded(0.2f, 0.2f);
            }
        }

        @Override
        public void onError(Exception e) {

        }
    };

    /**
     * Held in a field so bind can cancel it by identity, and because Picasso keeps Targets only
     * weakly.
     */
    private Target imageLoadListener = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (itemView.getTag() == null || !(itemView.getTag() instanceof ChatMessage)) {
                return;
            }
            // Both tags are required: the message gives the save path, and the ImageSize set by
            // bind gives the expected dimensions.
            if (imageView.getTag() == null || !(imageView.getTag() instanceof ImageSize)) {
                return;
            }

            ChatMessage message = (ChatMessage) itemView.getTag();
            ImageSize imageSize = (ImageSize) imageView.getTag();

            int width;
            int height;

            String previewPath = FilePaths.getImagePreviewPath(context,
                    adapter.getConnectionProfile().getTbId(), message, 0);

            boolean savedToFile = FileEncryptor.saveBitmap(bitmap, previewPath, ImageConstants.COMPRESS_FORMAT, 100, true);

            // A zero dimension means bind had no size. The bitmap's shape then picks the width:
            // maxWidth for landscape or square, maxHeight for portrait. The height keeps the
            // aspect ratio. With maxWidth 480 and maxHeight 312, a 1600x900 bitmap gives 480x270
            // and a 900x1600 bitmap gives 312x554.
            if (imageSize.width == 0 || imageSize.height == 0) {
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    width = maxWidth;
                } else {
                    width = maxHeight;
                }
                float ratio = (float) width / bitmap.getWidth();
                height = (int) (bitmap.getHeight() * ratio);
            } else {
                width = imageSize.width;
                height = imageSize.height;
            }

            // The bubble body takes the image width and wraps its height.
            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            contentParams.width = width;
            contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            imageParams.width = width;
            imageParams.height = height;

            // If the save fails, the image stays empty. If it succeeds, the row shows the saved
            // copy, and the next bind loads that file directly.
            if (savedToFile) {
                Uri imageUri = EncryptedFileUriHandler.buildUri(previewPath);
                ServiceLocator.getImageLoader(context)
                        .load(imageUri)
                        .resize(width, height)
                        .centerInside()
                        .into(imageView, imageLoadCallback);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public MediaGroupViewHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);

        this.cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.corner_radius);

        // Example: a 360dp screen at density 2 is 720px, so maxWidth is 480 and maxHeight is 312.
        maxWidth = (int) (ViewUtils.dpToPixels(context,
                context.getResources().getConfiguration().screenWidthDp)
                * 2.0F / 3.0F);
        maxHeight = (int) (ViewUtils.dpToPixels(context,
                context.getResources().getConfiguration().screenWidthDp)
                * 1.3 / 3.0);

        contentView = itemView.findViewById(R.id.bubble_body);
        imageView = (RoundedImageView) itemView.findViewById(R.id.bubble_image);
        titleText = (TextView) itemView.findViewById(R.id.bubble_title);
        countText = (TextView) itemView.findViewById(R.id.bubble_count);
        progressBar = (ProgressBar) itemView.findViewById(R.id.bubble_progress);

        imageView.setCornerRadius(cornerRadius);

        // A tap on the image reports BUBBLE_CLICK_EVENT through onImageEvent. It is dropped when
        // there is no listener or the row has NO_POSITION.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MediaGroupViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    MediaGroupViewHolder.this.listener.onImageEvent(v, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageRowData item, ChatAdapter adapter) {
        super.bind(item, adapter);

        ChatMessage message = item.getMessage();
        // Only the first file supplies the preview and the size. The list must not be empty, since
        // get(0) would throw.
        ArrayList<PushFileMetaData.FileInfo> attachments = ((PushFileMetaData) message.getContent()).getFiles();
        PushFileMetaData.FileInfo part = attachments.get(0);

        Drawable background;
        if (message instanceof OutgoingMessage) {
            // Both directions use the same bubble drawable and differ only in tint.
            background = ViewUtils.getTintedDrawableFromContext(context, R.drawable.chat_bubble_sent, R.color.colorChatBubbleNormalOutBackground);
        } else {
            background = ViewUtils.getTintedDrawableFromContext(context, R.drawable.chat_bubble_sent, R.color.colorChatBubbleNormalInBackground);
        }
        ViewUtils.setBackgroundCompat(bubbleContainer, background);
        int bubblePadding = (int) ViewUtils.dpToPixels(context, 4);
        bubbleContainer.setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding);

        // Pending loads from a previous bind are cancelled before this row starts its own, so a
        // stale image cannot land here.
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(imageLoadListener);
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(imageView);

        String previewPath = FilePaths.getImagePreviewPath(context,
                adapter.getConnectionProfile().getTbId(), message, 0);
        Pair<Integer, Integer> result = computeImageSize(part, maxWidth, maxHeight, previewPath);
        int expectedWidth = result.first;
        int expectedHeight = result.second;

        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        contentParams.width = expectedWidth;
        contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // A zero width or height is treated as unknown. The image view then takes a fallback box
        // maxHeight wide and 1.5 times maxHeight tall, for example 312x468.
        imageParams.width = expectedWidth == 0 ? maxHeight : expectedWidth;
        imageParams.height = expectedHeight != 0 ? expectedHeight : (int) (maxHeight * 1.5);

        // The tag passes the expected size, zeros included, to imageLoadListener, which resolves
        // any zeros from the bitmap.
        imageView.setTag(new ImageSize(expectedWidth, expectedHeight));

        // Clearing the drawable keeps the previous row's image from showing while this one loads.
        // It also leaves no preview when the file has no preview URL.
        imageView.setImageDrawable(null);
        if (!TextUtils.isEmpty(part.getPreviewUrl())) {
            String localPath = FilePaths.getImagePreviewPath(context,
                    adapter.getConnectionProfile().getTbId(), message, 0);

            if (new File(localPath).exists()) {
                Uri localUri = EncryptedFileUriHandler.buildUri(localPath);
                ServiceLocator.getImageLoader(context)
                        .load(localUri)
                        .resize(expectedWidth, expectedHeight)
                        .centerInside()
                        .into(imageView, imageLoadCallback);
            } else {
                // The download bypasses Picasso's memory cache; imageLoadListener keeps the bitmap
                // as a file instead.
                ServiceLocator.getImageLoader(context)
                        .load(part.getPreviewUrl())
                        .resize(1600, 1600)
                        .centerInside()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(imageLoadListener);
            }
        }

        // Statuses 2 and 8 show placeholders for both size and count, while 3 shows the real count
        // but no size. All three fade the image and show progress. Any other status shows the
        // summed size in full colour.
        switch (message.getStatus()) {
            case 2:
            case 8:
                titleText.setText("- kB");
                countText.setText("-");
                setFaded(0.2f, 0.2f);
                progressBar.setVisibility(View.VISIBLE);
                break;

            case 3:
                titleText.setText("- kB");
                countText.setText(String.format(Locale.ENGLISH, "%d", attachments.size()));
                setFaded(0.2f, 0.2f);
                progressBar.setVisibility(View.VISIBLE);
                break;

            default:
                titleText.setText(FileUtil.formatFileSize(totalSize(attachments)));
                countText.setText(String.format(Locale.ENGLISH, "%d", attachments.size()));
                setFaded(1.0f, 1.0f);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sums getFileSize over all files into an int, which the default branch formats.
     */
    private int totalSize(ArrayList<PushFileMetaData.FileInfo> attachments) {
        int result = 0;
        for (PushFileMetaData.FileInfo attachment : attachments) {
            result += attachment.getFileSize();
        }
        return result;
    }

    /**
     * Saturation 1 keeps full colour and 0 gives greyscale. The filter sits on the current
     * drawable, so it is lost when the drawable is replaced and must be reapplied after each load,
     * as imageLoadCallback does.
     */
    private void setFaded(float saturation, float opaque) {
        Drawable colored = imageView.getDrawable();
        if (colored == null) {
            return;
        }

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        colored.setColorFilter(filter);
        imageView.setImageDrawable(colored);
        imageView.setAlpha(opaque);
    }

    /**
     * Carries the expected dimensions in imageView's tag from bind to imageLoadListener. A zero
     * field means the size is unknown.
     */
    private class ImageSize {
        int width;
        int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
