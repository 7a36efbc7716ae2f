/*
 * Shows an Open Graph link preview inside a chat message, in one of three layouts chosen by
 * og:type: image only, video (text above the image), or article (thumbnail beside the text). Each
 * bind inflates a fresh layout, reassigns the child view fields, and starts an image load. A
 * stored preview file for the message is used if one exists. Otherwise the image is downloaded
 * into a shared Picasso Target, saved encrypted to that file, and then shown from it. The pending
 * load is cancelled on every bind and clear, so a late result from an earlier bind does not reach
 * the current image view. PreviewTag carries the size, scale and corner values from loadImage to
 * that asynchronous callback.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.view.LinkPreviewView;
import com.squareup.picasso.Target;
import unnamed.ConnectionProfile;
import unnamed.CornerTransform;
import unnamed.FilePaths;
import unnamed.FileEncryptor;
import unnamed.ImageConstants;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Picasso;
import unnamed.LinkPreviewUtils;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;
import unnamed.EncryptedFileUriHandler;
import unnamed.TextMessage;
import unnamed.ViewUtils;

public class MessageLinkPreviewView extends FrameLayout {

    /**
     * Receives taps on the whole inflated preview. The view passed in is the inflated root, not
     * this FrameLayout.
     */
    public interface OnPreviewClickListener {
        public void onClick(View v);
    }

    private OnPreviewClickListener listener;

    public void setOnViewListener(OnPreviewClickListener listener) {
        this.listener = listener;
    }

    /**
     * These fields point into the layout inflated by the latest bind call, and are null until bind
     * has run once.
     */
    private FrameLayout imageFrame;
    private ImageView imageView;
    private TextView durationView;
    private LinearLayout textContainer;
    private TextView titleView;
    private TextView descriptionView;
    private TextView siteNameView;
    /**
     * Width in pixels given to bind. calculateImageSize reads it as the upper bound for image
     * dimensions, so it must be stored before the bind helpers run.
     */
    private int containerWidth;

    /**
     * Picasso holds Targets only weakly, so this callback is kept in a field to survive until the
     * download finishes. Because it is the same object every time, cancelRequest on it stops
     * whatever load is pending.
     */
    private Target imageLoadCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The tag is read when the download finishes, not when it starts, so it reflects the
            // most recent loadImage call. Anything other than a PreviewTag drops the bitmap.
            if (imageView != null && imageView.getTag() != null && imageView.getTag() instanceof PreviewTag) {
                PreviewTag tag = (PreviewTag) imageView.getTag();
                // Same path loadImage checks for, so a later bind of this message finds the saved
                // file and skips the download.
                String path = FilePaths.getPreviewImagePath(getContext(), tag.profile.getTbId(), tag.message);
                // If saving fails, nothing is loaded and the placeholder stays in place.
                if (FileEncryptor.saveBitmap(bitmap, path, ImageConstants.COMPRESS_FORMAT, 100, true)) {
                    Uri uri = EncryptedFileUriHandler.buildUri(path);
                    RequestCreator request = ServiceLocator.getImageLoader(getContext()).load(uri);
                    // Mirrors the resize and crop choice in loadImage, so an image shown straight
                    // after download looks the same as one later read back from the saved file.
                    switch (tag.scaleType) {
                        case CENTER_CROP:
                            request.resize(tag.width, tag.height);
                            request.centerCrop();
                            break;
                        case CENTER_INSIDE:
                            request.resize(tag.width, tag.height);
                            request.centerInside();
                            break;
                        default:
                            request.noPlaceholder();
                            break;
                    };
                    request.transform(new CornerTransform(tag.radius, tag.radius, tag.radius, tag.radius))
                            .into(imageView);
                }
            }
        }

        // Nothing is done on failure, so the placeholder drawable set by loadImage stays visible.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public MessageLinkPreviewView(Context context) {
        super(context);
    }

    public MessageLinkPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageLinkPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageLinkPreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Rebuilds the preview from scratch: it cancels the old load, clears children, makes the view
     * visible again after clear, inflates a new layout, then fills it by og:type. The listener is
     * consulted at tap time.
     */
    public void bind(int containerWidth, final ConnectionProfile profile, final ChatMessage message, TextMessage.LinkPreview preview) {
        // This must run before the new tag is set, or a result from the previous message could be
        // saved under the new message's path.
        ServiceLocator.getImageLoader(getContext().getApplicationContext()).cancelRequest(imageLoadCallback);
        removeAllViews();

        setVisibility(VISIBLE);

        this.containerWidth = containerWidth;

        // Inflating with no parent ignores the root's XML layout params, so explicit MATCH_PARENT
        // by WRAP_CONTENT params are supplied when the view is added below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_link_preview, null);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(v);
            }
        });

        imageFrame = (FrameLayout)view.findViewById(R.id.media_frame);
        imageView = (ImageView) view.findViewById(R.id.media_stream);
        durationView = (TextView) view.findViewById(R.id.media_length_label);
        textContainer = (LinearLayout) view.findViewById(R.id.container);
        titleView = (TextView) view.findViewById(R.id.title);
        descriptionView = (TextView) view.findViewById(R.id.description);
        siteNameView = (TextView) view.findViewById(R.id.site_name);

        // Only the exact values "image" and "video" get special layouts. Any other value,
        // including an empty one, falls through to the article layout.
        String ogType = LinkPreviewUtils.getOgString(preview.getOgData(), "og:type");

        switch (ogType) {
            case "image":
                bindImageLink(getContext(), profile, message, preview);
                break;
            case "video":
                bindVideoLink(getContext(), profile, message, preview);
                break;
            default:
                bindArticleLink(getContext(), profile, message, preview);
                break;
        }

        // The view is added only after a helper has set visibility and layout params, so it is
        // first attached in its final state.
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Cancels any pending download and removes the content so a recycled holder shows no stale
     * preview. It also hides the view until the next bind.
     */
    public void clear() {
        ServiceLocator.getImageLoader(getContext().getApplicationContext()).cancelRequest(imageLoadCallback);
        removeAllViews();
        setVisibility(GONE);
    }

    /**
     * Image-only layout with no text or duration. It uses the og:image dimensions, capped by
     * calculateImageSize, and CENTER_INSIDE scaling, so the whole image fits inside the computed
     * box.
     */
    private void bindImageLink(Context context, final ConnectionProfile profile, final ChatMessage message, TextMessage.LinkPreview preview) {
        String urlString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:image");
        String widthString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:image:width");
        String heightString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:image:height");

        imageFrame.setVisibility(VISIBLE);
        durationView.setVisibility(GONE);
        textContainer.setVisibility(GONE);

        Pair<Integer, Integer> imageSize = calculateImageSize(context, widthString, heightString);
        int width = imageSize.first;
        int height = imageSize.second;
        int round = context.getResources().getDimensionPixelOffset(R.dimen.link_preview_round);

        // The placeholder is set to half the computed height. For example, a 588 by 588 box gives
        // a placeholder of 588 by 294 until the image arrives.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.parseColor("#0D000000"));
        gradientDrawable.setSize(width, height / 2);

        // Without og:image, the shared link itself is loaded as the image URL.
        loadImage(context, profile, message, gradientDrawable, round, width, height, TextUtils.isEmpty(urlString) ? preview.getLink() : urlString, ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Video previews stack the text block above the image. With no og:image the image frame is
     * hidden, so only the text block is shown.
     */
    private void bindVideoLink(Context context, final ConnectionProfile profile, final ChatMessage message, TextMessage.LinkPreview preview) {
        String urlString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:url");
        String titleString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:title");
        String descriptionString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:description");
        String siteNameString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:site_name");
        String imageUrlString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:image");
        String imageWidthString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:image:width");
        String imageHeightString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:image:height");

        bindText(preview.getLink(), urlString, titleString, descriptionString, siteNameString);

        if (!TextUtils.isEmpty(imageUrlString)) {
            imageFrame.setVisibility(VISIBLE);

            Pair<Integer, Integer> imageSize = calculateImageSize(context, imageWidthString, imageHeightString);
            int width = imageSize.first;
            int height = imageSize.second;
            int round = context.getResources().getDimensionPixelOffset(R.dimen.link_preview_round);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.parseColor("#0D000000"));
            gradientDrawable.setSize(width, height / 2);

            // The duration label is shown only when og:video:duration is present. Its text comes
            // from formatDuration, which treats the value as whole seconds.
            String durationString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:video:duration");
            if (!TextUtils.isEmpty(durationString)) {
                durationView.setText(formatDuration(durationString));
                durationView.setVisibility(VISIBLE);
            } else {
                durationView.setVisibility(GONE);
            }

            loadImage(context, profile, message, gradientDrawable, round, width, height, imageUrlString, ImageView.ScaleType.CENTER_INSIDE);

            // Places the image frame under the text block with a 5dp gap, which gives the
            // text-over-image order.
            RelativeLayout.LayoutParams mediaLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mediaLayoutParams.addRule(RelativeLayout.BELOW, R.id.container);
            mediaLayoutParams.topMargin = (int)ViewUtils.dpToPixels(context, 5);
            imageFrame.setLayoutParams(mediaLayoutParams);

            // Fresh params with no rules, so the text block keeps its default top-left position in
            // the RelativeLayout.
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textContainer.setLayoutParams(textLayoutParams);
        } else {
            imageFrame.setVisibility(GONE);
        }
    }

    /**
     * Article layout: a fixed square thumbnail from link_preview_thumbnail_size, center-cropped,
     * with the text to its right. The og:image dimensions are ignored here, and the placeholder is
     * the full thumbnail size.
     */
    private void bindArticleLink(Context context, final ConnectionProfile profile, final ChatMessage message, TextMessage.LinkPreview preview) {
        String urlString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:url");
        String titleString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:title");
        String descriptionString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:description");
        String siteNameString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:site_name");
        String imageUrlString = LinkPreviewUtils.getOgString(preview.getOgData(), "og:image");

        bindText(preview.getLink(), urlString, titleString, descriptionString, siteNameString);

        if (!TextUtils.isEmpty(imageUrlString)) {
            int width = context.getResources().getDimensionPixelOffset(R.dimen.link_preview_thumbnail_size);
            int height = context.getResources().getDimensionPixelOffset(R.dimen.link_preview_thumbnail_size);
            int round = context.getResources().getDimensionPixelOffset(R.dimen.link_preview_round);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.parseColor("#0D000000"));
            gradientDrawable.setSize(width, height);

            imageFrame.setVisibility(VISIBLE);
            durationView.setVisibility(GONE);
            loadImage(context, profile, message, gradientDrawable, round, width, height, imageUrlString, ImageView.ScaleType.CENTER_CROP);

            // The image frame gets plain params, and the text container is positioned RIGHT_OF it
            // with a 5dp gap, so the order of these two assignments does not matter.
            RelativeLayout.LayoutParams mediaLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageFrame.setLayoutParams(mediaLayoutParams);

            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.media_frame);
            textLayoutParams.leftMargin = (int)ViewUtils.dpToPixels(context, 5);
            textContainer.setLayoutParams(textLayoutParams);
        } else {
            imageFrame.setVisibility(GONE);
        }
    }

    /**
     * Tags the image view, shows the placeholder, then loads the image. If a saved file exists for
     * this profile and message, it is decoded through EncryptedFileUriHandler, resized and
     * rounded. Otherwise the remote image is fetched into imageLoadCallback, which saves it and
     * loads it back the same way.
     */
    private void loadImage(Context context, ConnectionProfile profile, ChatMessage message, Drawable placeholder, final int round, int width, int height, String imageUrl, ImageView.ScaleType scaleType) {
        // The tag must be set before the network request starts, because the callback reads size,
        // scale, radius and the save path from it.
        imageView.setTag(new PreviewTag(profile, message, round, width, height, scaleType));
        imageView.setImageDrawable(placeholder);
        // The saved file is keyed by profile id and message, not by URL. Each message therefore
        // has one stored preview image, whichever URL produced it.
        String savePath = FilePaths.getPreviewImagePath(context, profile.getTbId(), message);
        File file = new File(savePath);
        if (file.exists()) {
            Uri uri = EncryptedFileUriHandler.buildUri(savePath);
            RequestCreator request = ServiceLocator.getImageLoader(context).load(uri);
            switch (scaleType) {
                case CENTER_CROP:
                    request.resize(width, height);
                    request.centerCrop();
                    break;
                case CENTER_INSIDE:
                    request.resize(width, height);
                    request.centerInside();
                    break;
                default:
                    request.noPlaceholder();
                    break;
            };
            request.transform(new CornerTransform(round, round, round, round))
                    .into(imageView);
        } else {
            String loadUrl = imageUrl.startsWith("http") ? imageUrl : "http:" + imageUrl;
            ServiceLocator.getImageLoader(context)
                    .load(loadUrl)
                    .into(imageLoadCallback);
        }
    }

    /**
     * Fills the text block. The title is always set, and it takes 2 lines when there is no
     * description and 1 line when there is one. The site line uses og:site_name first, then the
     * display host of og:url or the shared link, then the raw URL.
     */
    private void bindText(String originLink, String urlString, String titleString, String descriptionString, String siteNameString) {

        textContainer.setVisibility(VISIBLE);

        titleView.setText(titleString);

        if (!TextUtils.isEmpty(descriptionString)) {
            titleView.setMaxLines(1);
            descriptionView.setText(descriptionString);
            descriptionView.setVisibility(VISIBLE);
        } else {
            titleView.setMaxLines(2);
            descriptionView.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(siteNameString)) {
            siteNameView.setText(siteNameString);
        } else {
            String url = !TextUtils.isEmpty(urlString) ? urlString : originLink;
            String host = null;
            try {
                // Any exception from host extraction is caught, and host stays null, so the full
                // URL text is shown instead.
                host = LinkPreviewView.getDisplayHost(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(host)) {
                siteNameView.setText(host);
            } else {
                siteNameView.setText(url);
            }
        }
    }

    /**
     * Returns a width and height in pixels, each capped at the container width minus 3dp on each
     * side. Each side is capped on its own, so the aspect ratio can change. For example, with
     * containerWidth 600 and 3dp equal to 6px, maxSize is 588: og sizes 400 by 300 stay 400 by
     * 300, but 1200 by 630 becomes 588 by 588.
     */
    private Pair<Integer, Integer> calculateImageSize(Context context, String widthString, String heightString) {
        // The cast applies to the 3dp value before doubling, so the margin is truncated once and
        // then doubled.
        int maxSize = containerWidth - (int) ViewUtils.dpToPixels(context, 3) * 2;
        int width = -1;
        int height = -1;

        // A size is used only when both strings are present. A value that fails to parse stays -1
        // and triggers the square fallback below.
        if (!TextUtils.isEmpty(widthString) && !TextUtils.isEmpty(heightString)) {
            try {
                width = Integer.parseInt(widthString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (width > maxSize) {
                width = maxSize;
            }

            try {
                height = Integer.parseInt(heightString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (height > maxSize) {
                height = maxSize;
            }
        }

        // Missing or invalid sizes fall back to a square of the available width
        if (width <= 0 || height <= 0) {
            width = maxSize;
            height = maxSize;
        }

        return Pair.create(width, height);
    }

    /**
     * Formats a duration given in whole seconds as h:m:ss when there is at least one hour,
     * otherwise as m:ss. Minutes are not zero-padded in the hour form, so 3725 gives "1:2:05" and
     * 125 gives "2:05".
     */
    private String formatDuration(String s) {
        int duration = -1;

        try {
            duration = Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A value that fails to parse, and the literal value -1, both give "0:00".
        if (duration == -1) return "0:00";

        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = duration % 60;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
        }
    }

    /**
     * Snapshot of one loadImage call's parameters. It is stored as the image view's tag so the
     * asynchronous download callback can build the same request and save path.
     */
    class PreviewTag {
        ConnectionProfile profile;
        ChatMessage message;
        int radius;
        int width;
        int height;
        ImageView.ScaleType scaleType;

        public PreviewTag(ConnectionProfile profile, ChatMessage message, int radius, int width, int height, ImageView.ScaleType scaleType) {
            this.profile = profile;
            this.message = message;
            this.radius = radius;
            this.width = width;
            this.height = height;
            this.scaleType = scaleType;
        }
    }
}
