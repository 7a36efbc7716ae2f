/*
 * Binds header rows and location-message rows to a RecyclerView; a location row shows a 16:9 map
 * preview, the place name and address with the adapter's filter text highlighted, a short
 * timestamp and a selection overlay. Binding first looks for a preview saved for the message; when
 * none exists it fetches a map image by URL into the holder's Target, which saves it to that path
 * and, if the row still shows that message, reloads it from the file. Holders read the adapter's
 * session and filter text while binding and pass clicks, long clicks and the share and more
 * buttons to an optional MediaItemListener.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.allara.teamwork.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.FileEncryptor;
import unnamed.ChatItem;
import unnamed.EncryptedFileUriHandler;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.LocationMessage;
import unnamed.LocationUtils;
import unnamed.ChatMessage;
import unnamed.MessageLibraryItem;
import unnamed.ServiceLocator;
import unnamed.ConnectionProfile;
import unnamed.TextItem;
import unnamed.ViewUtils;

/**
 * Shows header rows (TextItem) and media rows (MessageLibraryItem). The row type is decided only by
 * whether the item is a TextItem, here and in getItemViewType.
 */
public class LocationLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only holders created after this call get the listener, because onCreateViewHolder hands the
     * current value to each new MediaViewHolder and the holder keeps its own copy.
     */
    public void setListener(MediaItemListener mediaItemListener) {
        listener = mediaItemListener;
    }

    private MediaItemListener listener;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    private ConnectionProfile session;
    private ArrayList<ChatItem> items;
    private LayoutInflater inflater;
    /**
     * Empty by default, which turns highlighting off in bind; any non-empty value is passed to
     * ViewUtils.highlightWithColor for both the title and the address.
     */
    private String filterText;

    public LocationLibraryAdapter(Context context, ConnectionProfile session, ArrayList<ChatItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.session = session;
        this.items = items;
        filterText = "";
    }

    public ConnectionProfile getSession() {
        return session;
    }

    public ArrayList<ChatItem> getItems() {
        return items;
    }

    /**
     * Replaces only the list reference and sends no notification, so the caller must issue the
     * matching notify call for the RecyclerView to redraw.
     */
    public void setItems(ArrayList<ChatItem> items) {
        this.items = items;
    }

    public String getFilterText() {
        return filterText;
    }

    /**
     * Rows already on screen keep their old highlighting until they are rebound, since the filter
     * is read only inside MediaViewHolder.bind.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows inflate a plain text layout; every other view type gets the media layout and
        // the listener as it stands at this moment.
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.list_item_textview, parent, false);
            return new HeaderViewHolder(context, view);
        } else {
            View view = inflater.inflate(R.layout.list_item_media, parent, false);
            return new MediaViewHolder(view, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every item that is not a TextItem is cast to MessageLibraryItem. This matches getItemViewType,
        // so the holder type always fits the item.
        ChatItem chatItem = items.get(position);

        if (chatItem instanceof TextItem) {
            TextItem item = (TextItem) chatItem;
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.bindHeader(item);
        } else {
            MessageLibraryItem item = (MessageLibraryItem) chatItem;
            MediaViewHolder messageHolder = (MediaViewHolder) holder;
            messageHolder.bind(this, item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = items.get(position);
        if (item instanceof TextItem) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ChatItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses ArrayList.indexOf, so matching goes through the item's equals method and an absent item
     * gives -1.
     */
    public int indexOfItem(ChatItem itemToFind) {
        return items.indexOf(itemToFind);
    }


    /**
     * Holds the one title view of a header row and fills it with the TextItem's text.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private TextView titleView;

        public HeaderViewHolder(Context context, View view) {
            super(view);
            this.context = context;
            titleView = view.findViewById(R.id.title);
        }

        public void bindHeader(TextItem item) {
            titleView.setText(item.getText());
        }
    }


    public interface MediaItemListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);

        public void onShareClick(View view, int position);

        public void onMoreClick(View view, int position);
    }


    /**
     * Non-static so that imageTarget can read the adapter's session when it saves a downloaded
     * preview.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private int imageWidth, imageHeight;

        private ImageView thumbnailView;
        private ImageView shareButton;
        private ImageView moreButton;
        private TextView titleView;
        private TextView subtitleView;
        private TextView dateView;
        private FrameLayout selectionOverlay;
        /**
         * The message whose map preview was last requested by URL; imageTarget uses it to build
         * the save path once the bitmap arrives.
         */
        private ChatMessage previewMessage;

        private MediaItemListener listener;

        public MediaViewHolder(View view, final MediaItemListener listener) {
            super(view);

            this.context = view.getContext();
            this.listener = listener;

            // The preview is as wide as the screen less 10dp on each side, and 9/16 of that tall.
            // For example, if dpToPixels gives 720 for the screen width and 20 for 10dp, the width
            // is 720 - 40 = 680 and the height 680 * 9 / 16 = 382 after integer division.
            imageWidth = (int) (ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) - ViewUtils.dpToPixels(context, 10.0F) * 2.0F);
            imageHeight = imageWidth * 9 / 16;

            thumbnailView = view.findViewById(R.id.item_image);
            shareButton = view.findViewById(R.id.share_action);
            moreButton = view.findViewById(R.id.more_action);
            titleView = view.findViewById(R.id.text_title);
            subtitleView = view.findViewById(R.id.text_subtitle);
            dateView = view.findViewById(R.id.text_date);
            selectionOverlay = view.findViewById(R.id.selection_overlay);

            // Each callback passes getAdapterPosition(), which is RecyclerView.NO_POSITION when
            // the row's item has just been removed or is not yet laid out, so listeners must check
            // it before indexing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onItemLongClick(view, getAdapterPosition());
                    }
                    // Returns true even without a listener, so the long press is consumed and no
                    // ordinary click follows it.
                    return true;
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onShareClick(view, getAdapterPosition());
                    }
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMoreClick(view, getAdapterPosition());
                    }
                }
            });
        }

        /**
         * Assumes the message content is a LocationMessage. Any other content type throws
         * ClassCastException.
         */
        public void bind(final LocationLibraryAdapter adapter, final MessageLibraryItem item) {
            final ChatMessage message = item.getMessage();
            LocationMessage content = (LocationMessage) message.getContent();

            // The tag is the message object itself; imageTarget compares it by reference to tell
            // whether this holder has been rebound to another message during a download.
            itemView.setTag(message);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            thumbnailView.setLayoutParams(imageParams);

            // The preview path depends on the session's id and the message, so each message in
            // each session has its own saved image.
            String fileLocalPath = FilePaths.getLocationPreviewPath(context, adapter.getSession().getTbId(), message);

            File file = new File(fileLocalPath);
            // A saved preview is loaded through a URI built by EncryptedFileUriHandler and resized
            // and center-cropped to the box, with no network request.
            if (file.exists()) {
                Uri imageUri = EncryptedFileUriHandler.buildUri(fileLocalPath);
                ServiceLocator.getImageLoader(context).load(imageUri).resize(imageWidth, imageHeight).centerCrop().into(thumbnailView);
            } else {
                // No saved preview yet: a map image for the message's coordinate, sized to the
                // box, is fetched by URL instead.
                String url = LocationUtils.INSTANCE.getMapUrl(content.getCoordinate().latitude, content.getCoordinate().longitude, imageWidth, imageHeight, 17);
                // Clearing the drawable stops a recycled holder from showing the previous row's
                // map while the new one downloads.
                thumbnailView.setImageDrawable(null);
                previewMessage = message;
                // The target is a field of the holder so it stays strongly reachable while the
                // load runs; Picasso keeps targets only by weak reference.
                ServiceLocator.getImageLoader(context).load(url).into(imageTarget);
            }

            // Name and address are shown independently; an empty or null value hides its view with
            // GONE instead of leaving a blank line.
            boolean bShowTitle = !TextUtils.isEmpty(content.getName());
            boolean bShowSubtitle = !TextUtils.isEmpty(content.getAddress());

            if (bShowTitle) {
                titleView.setVisibility(View.VISIBLE);
                SpannableStringBuilder titleString = new SpannableStringBuilder(content.getName());

                if (!TextUtils.isEmpty(adapter.getFilterText())) {
                    titleString = ViewUtils.highlightWithColor(
                            adapter.getFilterText(), titleString, ContextCompat.getColor(context, R.color.highlight));
                }

                titleView.setText(titleString);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (bShowSubtitle) {
                subtitleView.setVisibility(View.VISIBLE);
                SpannableStringBuilder subtitleString = new SpannableStringBuilder(content.getAddress());

                if (!TextUtils.isEmpty(adapter.getFilterText())) {
                    subtitleString = ViewUtils.highlightWithColor(
                            adapter.getFilterText(), subtitleString, ContextCompat.getColor(context, R.color.highlight));
                }

                subtitleView.setText(subtitleString);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            Date itemDate = message.getTimestamp();
            // Month abbreviation, two-digit day and 24-hour time in the device's default locale,
            // with no year.
            DateFormat formatter = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            String formattedDate = formatter.format(itemDate);
            dateView.setText(formattedDate);

            // The item's downloaded flag drives the selection overlay, so toggling that flag and
            // rebinding the row shows or hides the overlay.
            if (item.getDownloaded()) {
                selectionOverlay.setVisibility(View.VISIBLE);
            } else {
                selectionOverlay.setVisibility(View.GONE);
            }
        }

        // Saves the downloaded map preview locally, then shows it from the saved file.
        Target imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The file is saved for the message that started the load, and shown only if
                // that message is still bound to this holder.
                if (previewMessage != null) {
                    ChatMessage item = previewMessage;
                    // The path is rebuilt from previewMessage with the adapter's session, giving
                    // the same file that bind looks for on the next bind.
                    String fileUrl = FilePaths.getLocationPreviewPath(context, session.getTbId(), item);

                    // When saving fails nothing is shown, and because the file still does not
                    // exist, the next bind of that message requests the map image again.
                    if (FileEncryptor.saveBitmap(bitmap, fileUrl, ImageConstants.COMPRESS_FORMAT,
                            100, true) && itemView.getTag() == item) {
                        Uri imageUri = EncryptedFileUriHandler.buildUri(fileUrl);
                        ServiceLocator.getImageLoader(context).load(imageUri).resize(imageWidth, imageHeight).centerCrop().into(thumbnailView);
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };
    }
}
