/*
 * Binds an image-attachment row: it sizes the bubble, loads a thumbnail, and shows the download,
 * progress, status and more controls that suit the message status and the download state. The
 * thumbnail comes from an encrypted file already cached at the thumbnail path or, if that file is
 * absent, from the preview URL. A downloaded preview is saved to that path and then shown from the
 * saved file, so the second route ends in the first. Loading is asynchronous, so the callbacks
 * read the current message and the planned size back from view tags and reapply dimming after each
 * load.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mbanje.kurt.fabbutton.FabButton;

import unnamed.ChatAdapter;
import com.squareup.picasso.Target;
import unnamed.DurationObject;
import unnamed.FileEncryptor;
import unnamed.FilePaths;
import unnamed.FileUtil;
import com.squareup.picasso.Callback;
import unnamed.ImageConstants;
import com.squareup.picasso.Picasso;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.AttachmentState;
import unnamed.OutgoingMessage;
import unnamed.PushFileMetaData;
import unnamed.ServiceLocator;
import unnamed.EncryptedFileUriHandler;
import unnamed.ViewUtils;

public class ImageMessageHolder extends ChatMessageViewHolder {

  /**
   * All three clicks go to the listener's onVideoEvent, so the listener separates them only by
   * these strings.
   */
  public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";
  public static final String DOWNLOAD_BUTTON_CLICK_EVENT = "EVENT_DOWNLOAD_BUTTON_CLICK";
  public static final String MORE_BUTTON_CLICK_EVENT = "EVENT_MORE_BUTTON_CLICK";

  private View bubble;
  private RoundedImageView image;
  private ImageView moreButton;
  private FabButton progressButton;
  private FabButton downloadButton;
  private ImageView statusIcon;
  private TextView timeText3;
  private TextView sizeText;

  private int cornerRadius;
  private int maxBubbleWidth;
  private int defaultSize;
  /**
   * Last value passed to downloadButton.showProgress, letting setDownloading skip repeat calls;
   * starts false.
   */
  private boolean downloading;

  public ImageMessageHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener chatListener) {
    super(itemView, adapter, chatListener);

    cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.chat_trusted_image_corner_radius);
    // Width given to landscape and square images: two thirds of the screen width in pixels.
    maxBubbleWidth = (int) (ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) * 2 / 3);
    // Width for portrait images and the fallback width, 1.3/3 (about 43%) of the screen width; 1.5
    // times this is the fallback height.
    defaultSize = (int) (1.3 * ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) / 3);

    bubble = itemView.findViewById(R.id.image_bubble);
    image = (RoundedImageView) itemView.findViewById(R.id.bubble_image);
    moreButton = (ImageView) itemView.findViewById(R.id.more_button);
    progressButton = (FabButton) itemView.findViewById(R.id.progress_button);
    downloadButton = (FabButton) itemView.findViewById(R.id.download_button);
    // statusIcon is the view with id play_button in this layout.
    statusIcon = (ImageView) itemView.findViewById(R.id.play_button);
    timeText3 = (TextView) itemView.findViewById(R.id.image_time_text);
    sizeText = (TextView) itemView.findViewById(R.id.image_size_text);

    image.setCornerRadius(cornerRadius);

    progressButton.setIcon(
        ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_close, null), null);
    downloadButton.setIcon(
        ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_download, null), null);

    bubble.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
          listener.onVideoEvent(view, getPosition(), BUBBLE_CLICK_EVENT, null);
        }
      }
    });

    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
          listener.onVideoEvent(view, getPosition(), DOWNLOAD_BUTTON_CLICK_EVENT, null);
        }
      }
    });

    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
          listener.onVideoEvent(view, getPosition(), MORE_BUTTON_CLICK_EVENT, null);
        }
      }
    });
  }

  @Override
  public void bind(MessageRowData row, ChatAdapter account) {
    super.bind(row, account);

    final ChatMessage message = row.getMessage();
    // Both casts assume the adapter pairs this holder with PushFileMetaData content and an
    // AttachmentState view state.
    PushFileMetaData fileMessage = (PushFileMetaData) message.getContent();
    AttachmentState state = (AttachmentState) row.getViewState();

    // Assumes at least one file. Only the first file drives the preview; the size label still sums
    // every file.
    PushFileMetaData.FileInfo file = fileMessage.getFiles().get(0);
    Drawable background;
    if (message instanceof OutgoingMessage) {
      background = ViewUtils.getTintedDrawableFromContext(context,
          R.drawable.chat_media_bubble, R.color.chat_outgoing_bubble_color);
    } else {
      background = ViewUtils.getTintedDrawableFromContext(context,
          R.drawable.chat_media_bubble, R.color.chat_incoming_bubble_color);
    }
    ViewUtils.setBackgroundCompat(bubbleContainer, background);

    int containerPadding = (int) ViewUtils.dpToPixels(context, 4);
    bubbleContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);

    // Drop any pending thumbnail load still aimed at this holder
    ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(imageTarget);
    // Both the target and the view are cancelled, so a recycled holder cannot receive the bitmap
    // of the message it showed before.
    ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(image);

    final String thumbnailPath = FilePaths.getVideoThumbnailPath(context, account.getConnectionProfile().getTbId(), message, 0);

    // Either dimension may come back as zero. The view then falls back to defaultSize wide and 1.5
    // × defaultSize high, e.g. 200 × 300, while the bubble keeps the zero width and the tag
    // records zeros.
    Pair<Integer, Integer> imageSize = computeImageSize(file, maxBubbleWidth, defaultSize, thumbnailPath);
    int imageWidth = imageSize.first;
    int imageHeight = imageSize.second;

    LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();
    bubbleParams.width = imageWidth;
    bubbleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
    params.width = imageWidth != 0 ? imageWidth : defaultSize;
    params.height = imageHeight != 0 ? imageHeight : (int) (1.5 * defaultSize);
    // The planned size rides on the view's tag so imageTarget, which runs later, knows whether to
    // derive the size from the bitmap.
    image.setTag(new ImageSize(imageWidth, imageHeight));
    // Cleared so the previous row's picture is not shown while the new one loads.
    image.setImageDrawable(null);

    // With an empty preview URL nothing is loaded, even if a thumbnail file exists, and the image
    // stays blank.
    if (!TextUtils.isEmpty(file.getPreviewUrl())) {

      final String previewPath = FilePaths.getVideoThumbnailPath(context, account.getConnectionProfile().getTbId(), message, 0);
      final File thumbnailFile = new File(previewPath);

      if (thumbnailFile.exists()) {
        Uri uri = EncryptedFileUriHandler.buildUri(previewPath);
        ServiceLocator.getImageLoader(context).load(uri)
            .resize(imageWidth, imageHeight)
            .centerInside()
            .into(image, imageCallback);
      } else {
        // Downloads at most 1600×1600 while keeping the aspect ratio. The bitmap goes to
        // imageTarget, not the view, so it can be saved and the bubble resized before display.
        ServiceLocator.getImageLoader(context)
            .load(file.getPreviewUrl())
            .resize(1600, 1600)
            .centerInside()
            .noFade()
            .into(imageTarget);
      }
    }

    // Statuses 8, 2 and 3 share the dimmed layout with a spinning progress button; 8 and 2 show a
    // placeholder size, 3 the real total. Every other status shows the image at full colour and
    // lets the AttachmentState choose the controls.
    switch (message.getStatus()) {
      case 8:
      case 2:
        sizeText.setText("- kB");
        // The image was just cleared, so unless the load completed synchronously there is no
        // drawable and this does nothing; imageCallback applies the same dimming once loading
        // finishes.
        applyDimming(0.2f, 0.2f);
        downloadButton.setVisibility(View.GONE);
        setDownloading(false);
        progressButton.setVisibility(View.VISIBLE);
        progressButton.showProgress(true);
        statusIcon.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        break;
      case 3:
        updateSize(fileMessage.getFiles());
        applyDimming(0.2f, 0.2f);
        downloadButton.setVisibility(View.GONE);
        setDownloading(false);
        progressButton.setVisibility(View.VISIBLE);
        progressButton.showProgress(true);
        statusIcon.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        break;
      default:
        updateSize(fileMessage.getFiles());
        applyDimming(1f, 1f);
        progressButton.setVisibility(View.GONE);
        progressButton.showProgress(false);
        // Normal shows an idle download button, Downloading spins it, and Completed swaps it for
        // the status icon and the more button.
        switch (state.getState()) {
          case Normal:
            downloadButton.setVisibility(View.VISIBLE);
            setDownloading(false);
            statusIcon.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            break;
          case Downloading:
            downloadButton.setVisibility(View.VISIBLE);
            setDownloading(true);
            statusIcon.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            break;
          case Completed:
            downloadButton.setVisibility(View.GONE);
            setDownloading(false);
            statusIcon.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            break;
        }
        break;
    }
  }

  private void updateDuration(PushFileMetaData.FileInfo file) {
    if (file.getExtra() != null) {
      long millis = ((DurationObject) file.getExtra()).getDuration();
      if (millis > 0) {
        String hms = String.format(Locale.ENGLISH, "%01d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        timeText3.setText(hms);
      } else {
        timeText3.setText("-:-");
      }
    } else {
      timeText3.setText("-:-");
    }
  }

  /**
   * An empty list or a zero total shows "- kB" instead of a formatted size.
   */
  private void updateSize(ArrayList<PushFileMetaData.FileInfo> files) {
    int size = totalSize(files);
    if (size > 0) {
      sizeText.setText(FileUtil.formatFileSize(size));
    } else {
      sizeText.setText("- kB");
    }
  }

  private int totalSize(ArrayList<PushFileMetaData.FileInfo> files) {
    int ret = 0;
    for (PushFileMetaData.FileInfo f : files) {
      ret += f.getFileSize();
    }
    return ret;
  }

  /**
   * v1 is the colour saturation (0 grey, 1 unchanged) and v2 the view's alpha; 0.2 for both gives
   * a faint, mostly grey picture, and 1 for both shows it plainly. The filter sits on the drawable
   * itself, and with no drawable loaded the call does nothing.
   */
  private void applyDimming(float v1, float v2) {
    Drawable d = image.getDrawable();
    if (d == null) return;

    ColorMatrix cm = new ColorMatrix();
    cm.setSaturation(v1);
    d.setColorFilter(new ColorMatrixColorFilter(cm));
    image.setImageDrawable(d);
    image.setAlpha(v2);
  }

  private void setDownloading(boolean downloading) {
    // Calls showProgress only when the requested state differs from the one last set.
    if (this.downloading == downloading) return;

    downloadButton.showProgress(downloading);
    this.downloading = downloading;
  }

  /**
   * Runs after a thumbnail is shown from the saved file and reapplies the dimming that bind could
   * not apply without a drawable; its statuses must stay the same as those the bind switch dims.
   */
  private Callback imageCallback = new Callback() {
    @Override
    public void onSuccess() {
      // Depends on itemView's tag holding the bound ChatMessage; without one the image keeps no
      // filter.
      if (itemView.getTag() == null || !(itemView.getTag() instanceof ChatMessage)) {
        return;
      }

      ChatMessage message = (ChatMessage) itemView.getTag();
      if (message.getStatus() == 2 ||
          message.getStatus() == 8 ||
          message.getStatus() == 3) {
        applyDimming(0.2f, 0.2f);
      } else {
        applyDimming(1f, 1f);
      }
    }

    @Override
    public void onError(Exception e) {

    }
  };

  /**
   * Held in a field because Picasso keeps targets only by weak reference, so an anonymous target
   * passed inline could be collected before the bitmap arrives.
   */
  private Target imageTarget = new Target() {
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      if (itemView.getTag() == null || !(itemView.getTag() instanceof ChatMessage)) {
        return;
      }

      // Both tags must be present; a missing ImageSize tag drops the bitmap without saving or
      // showing it.
      if (image.getTag() == null || !(image.getTag() instanceof ImageSize)) {
        return;
      }

      ChatMessage message = (ChatMessage) itemView.getTag();
      ImageSize tag = (ImageSize) image.getTag();

      // Save a copy of this thumbnail for next time
      String path = FilePaths.getVideoThumbnailPath(context, adapter.getConnectionProfile().getTbId(), message, 0);
      // Writes the preview at quality 100 with ImageConstants.COMPRESS_FORMAT to the same path
      // bind checks, so later binds load from the file; success gates the display below.
      boolean success = FileEncryptor.saveBitmap(bitmap, path, ImageConstants.COMPRESS_FORMAT, 100, true);

      // Rescale the bubble
      int imageWidth;
      int imageHeight;
      // With no planned size, landscape or square bitmaps take maxBubbleWidth and portrait ones
      // defaultSize, keeping the aspect ratio: 1600×1200 with maxBubbleWidth 720 scales by 0.45 to
      // 720×540.
      if (tag.width == 0 || tag.height == 0) {
        int imgWith = bitmap.getWidth() >= bitmap.getHeight() ? maxBubbleWidth : defaultSize;
        float scaleFactor = (float) imgWith / (float) bitmap.getWidth();
        imageWidth = imgWith;
        imageHeight = (int) (bitmap.getHeight() * scaleFactor);
      } else {
        imageWidth = tag.width;
        imageHeight = tag.height;
      }

      LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();
      bubbleParams.width = imageWidth;
      bubbleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

      // Display the image
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
      params.width = imageWidth;
      params.height = imageHeight;

      // The bitmap is never set on the view directly; it is shown only by reloading the saved file
      // through imageCallback, so if saving fails the image stays empty.
      if (success) {
        Uri uri = EncryptedFileUriHandler.buildUri(path);
        ServiceLocator.getImageLoader(context).load(uri)
            .resize(imageWidth, imageHeight)
            .centerInside()
            .into(image, imageCallback);
      }
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
  };

  /**
   * Planned size tagged onto the image view during bind; a zero in either field tells imageTarget
   * to work the size out from the bitmap.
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
