package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import java.io.File;

import com.squareup.picasso.Target;
import unnamed.ChatAdapter;
import unnamed.ChatMessage;
import unnamed.FileEncryptor;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import com.squareup.picasso.Picasso;
import unnamed.LocationMessage;
import unnamed.LocationUtils;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.CornerTransform;
import unnamed.ServiceLocator;
import unnamed.EncryptedFileUriHandler;
import unnamed.ViewUtils;

public class LocationMessageHolder extends ChatMessageViewHolder {
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";
    public static final String DIRECTION_CLICK_EVENT = "EVENT_DIRECTION_BUTTON_CLICK";
    public static final String MAP_CLICK_EVENT = "EVENT_MAP_BUTTON_CLICK";
    private static final int MAX_IMAGE_WIDTH_DP = 480;

    private int imageWidth;
    private int imageHeight;

    private int imageCornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.image_message_holder_corner_radius);

    private View bubbleView;
    private FrameLayout imageContainer;
    private ImageView photoView;
    private ImageView directionButton;
    private ImageView mapButton;

    private TextView titleText;
    private TextView subtitleText;

    private Target imageLoadCallback = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeholderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom source) {
            if (itemView.getTag() != null && itemView.getTag() instanceof ChatMessage) {
                ChatMessage message = (ChatMessage) itemView.getTag();

                String path = FilePaths.getLocationPreviewPath(context, adapter.getConnectionProfile().getTbId(), message);
                if (FileEncryptor.saveBitmap(loadedBitmap, path, ImageConstants.COMPRESS_FORMAT, 100, true)) {
                    Uri uri = EncryptedFileUriHandler.buildUri(path);
                    ServiceLocator.getImageLoader(context)
                            .load(uri)
                            .transform(new CornerTransform(imageCornerRadius, imageCornerRadius, 0, 0))
                            .resize(imageWidth, imageHeight)
                            .centerCrop()
                            .into(photoView);
                }
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }
    };

    public LocationMessageHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);
        int screenWidth = (int) (ViewUtils.dpToPixels(context, (float) context.getResources().getConfiguration().screenWidthDp) * 2 / 3);
        int maxWidth = (int) ViewUtils.dpToPixels(context, (float) MAX_IMAGE_WIDTH_DP);

        imageWidth = screenWidth >= maxWidth ? maxWidth : screenWidth;
        imageHeight = imageWidth * 9 / 16;

        bubbleView = itemView.findViewById(R.id.container);
        imageContainer = (FrameLayout) itemView.findViewById(R.id.imageContainer);
        photoView = (ImageView) itemView.findViewById(R.id.photo);
        directionButton = (ImageView) itemView.findViewById(R.id.direction_button);
        mapButton = (ImageView) itemView.findViewById(R.id.map_button);

        titleText = (TextView) itemView.findViewById(R.id.name);
        subtitleText = (TextView) itemView.findViewById(R.id.address);

        // Event binding
        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LocationMessageHolder.this.listener.onLocationEvent(v, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });

        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LocationMessageHolder.this.listener.onLocationEvent(v, getAdapterPosition(), DIRECTION_CLICK_EVENT, null);
                }
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LocationMessageHolder.this.listener.onLocationEvent(v, getAdapterPosition(), MAP_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageRowData messageRowData, ChatAdapter adapter) {
        super.bind(messageRowData, adapter);
        ChatMessage message = messageRowData.getMessage();
        LocationMessage messageContent = (LocationMessage) message.getContent();
        Drawable bubbleDrawable;
        Drawable imageContainerDrawable;
        int bubblePadding = (int) ViewUtils.dpToPixels(context, 4);
        if (message instanceof OutgoingMessage) {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_bubble, R.color.background_bubble_out_light);
            imageContainerDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_image_container, R.color.background_image_container_out_light);
            TextViewCompat.setTextAppearance(titleText, R.style.BubbleMessageText_Dark);
            TextViewCompat.setTextAppearance(subtitleText, R.style.BubbleMessageText_Dark);
        } else {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_bubble, R.color.background_bubble_in_light);
            imageContainerDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_image_container, R.color.background_image_container_in_light);
            TextViewCompat.setTextAppearance(titleText, R.style.BubbleMessageText);
            TextViewCompat.setTextAppearance(subtitleText, R.style.BubbleMessageText);
        }

        ViewUtils.setBackgroundCompat(bubbleContainer, bubbleDrawable);
        ViewUtils.setBackgroundCompat(imageContainer, imageContainerDrawable);
        bubbleContainer.setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding);

        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(imageLoadCallback);
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(photoView);

        FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) photoView.getLayoutParams();
        para.width = imageWidth;
        para.height = imageHeight;

        photoView.setImageDrawable(null);

        String mapPreviewPath = FilePaths.getLocationPreviewPath(context, adapter.getConnectionProfile().getTbId(), message);
        File mapPreviewFile = new File(mapPreviewPath);
        if (mapPreviewFile.exists()) {
            Uri uri = EncryptedFileUriHandler.buildUri(mapPreviewPath);
            ServiceLocator.getImageLoader(context)
                    .load(uri)
                    .transform(new CornerTransform(imageCornerRadius, imageCornerRadius, 0, 0))
                    .resize(imageWidth, imageHeight)
                    .centerCrop()
                    .into(photoView);
        } else {
            String mapUrl = LocationUtils.INSTANCE.getMapUrl(messageContent.getCoordinate().latitude, messageContent.getCoordinate().longitude, imageWidth, imageHeight, 17);
            ServiceLocator.getImageLoader(context).load(mapUrl)
                    .resize(imageWidth, imageHeight)
                    .onlyScaleDown()
                    .centerInside()
                    .into(imageLoadCallback);
        }

        boolean hasName = !TextUtils.isEmpty(messageContent.getName());
        boolean hasAddress = !TextUtils.isEmpty(messageContent.getAddress());
        if (hasName) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(messageContent.getName());
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (hasAddress) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(messageContent.getAddress());
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        // Reset margins if necessary to keep layout
        if (hasAddress && hasName) {
            ((LinearLayout.LayoutParams) titleText.getLayoutParams()).topMargin = (int) ViewUtils.dpToPixels(context, 10);
            LinearLayout.LayoutParams subtitleTextLayoutParams = (LinearLayout.LayoutParams) subtitleText.getLayoutParams();
            subtitleTextLayoutParams.topMargin = (int) ViewUtils.dpToPixels(context, 3);
            subtitleTextLayoutParams.bottomMargin = (int) ViewUtils.dpToPixels(context, 6);
        } else if (hasName) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
            layoutParams.topMargin = (int) ViewUtils.dpToPixels(context, 10);
            layoutParams.bottomMargin = (int) ViewUtils.dpToPixels(context, 6);
        } else if (hasAddress) {
            LinearLayout.LayoutParams adtv_layoutParams = (LinearLayout.LayoutParams) subtitleText.getLayoutParams();
            adtv_layoutParams.topMargin = (int) ViewUtils.dpToPixels(context, 10);
            adtv_layoutParams.bottomMargin = (int) ViewUtils.dpToPixels(context, 6);
        }
    }
}
