/*
 * Builds a RecyclerView list in which header rows show plain text and card rows show a message's
 * link preview, built from its og:title, og:description and og:image values. getItemViewType and
 * onCreateViewHolder pick the row layout from the item's class, and onBindViewHolder passes each
 * holder its item. Card holders read the adapter's search keyword and account at bind time, so a
 * new keyword shows on the next bind. A thumbnail is shown from a saved preview file when one
 * exists. Otherwise the image is downloaded, saved under that preview path, and then shown from
 * the saved file.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.ChatItem;
import unnamed.ConnectionProfile;
import unnamed.EncryptedFileUriHandler;
import unnamed.FileEncryptor;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.LetterDrawable;
import unnamed.LinkPreviewUtils;
import unnamed.MessageLibraryItem;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;
import unnamed.TextItem;
import unnamed.TextMessage;
import unnamed.ViewUtils;

/**
 * Adapter for a mixed list in which TextItem rows render as headers and MessageLibraryItem rows render as
 * link-preview cards. The list is kept by reference, so a caller that edits it must also send the
 * matching notify call.
 */
public class LinkLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder: 0 picks the
     * header layout and any other value picks the card layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MESSAGE = 1;

    private Context context;
    private LayoutInflater inflater;
    private ConnectionProfile account;
    private ItemActionListener listener;
    /**
     * Starts as an empty string, and an empty keyword turns off all highlighting in
     * MessageViewHolder.bind, because each highlight step is skipped when TextUtils.isEmpty is
     * true.
     */
    private String searchKeyword;
    /**
     * The caller's list itself, not a copy, so appends or removals made by the owner show up here
     * once the owner sends a notify call.
     */
    private ArrayList<ChatItem> items;

    /**
     * Positions come from getAdapterPosition at the moment of the tap, so they index the adapter's
     * current list and not the list as it was at bind time.
     */
    public interface ItemActionListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Each MessageViewHolder copies the listener when it is created, so holders that already exist
     * keep the listener they were given before this call.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public LinkLibraryAdapter(Context context, ConnectionProfile account, ArrayList<ChatItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.account = account;
        this.items = items;
        this.searchKeyword = "";
    }

    public ArrayList<ChatItem> getItems() {
        return this.items;
    }

    /**
     * Only swaps the reference; the caller must send the matching notify call so the RecyclerView
     * redraws.
     */
    public void setItems(ArrayList<ChatItem> items) {
        this.items = items;
    }

    public String getSearchKeyword() {
        return this.searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public ConnectionProfile getAccount() {
        return this.account;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.view_message_library_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.view_message_library_message2, parent, false);
            return new MessageViewHolder(view, this.listener);
        }
    }

    /**
     * The holder is cast according to the item's class, so this must stay in step with
     * getItemViewType. A TextItem always gets a HeaderViewHolder, and every other item is treated
     * as a MessageLibraryItem.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem item = this.items.get(position);
        if (item instanceof TextItem) {
            TextItem textItem = (TextItem) item;
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind(textItem);
        } else {
            MessageLibraryItem mediaItem = (MessageLibraryItem)item;
            MessageViewHolder messageViewHolder = (MessageViewHolder)holder;
            messageViewHolder.bind(this, mediaItem);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = this.items.get(position);
        if (item instanceof TextItem) {
            return TYPE_HEADER;
        } else if (item instanceof MessageLibraryItem) {
            return TYPE_MESSAGE;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public ChatItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Uses equals on the list and returns -1 when the item is absent.
     */
    public int indexOfItem(ChatItem item) {
        return this.items.indexOf(item);
    }

    /**
     * Inner (non-static) class so its image callback can read the adapter's account field when a
     * download finishes.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private ItemActionListener listener;
        private TextView titleView;
        private TextView descriptionView;
        private TextView subtitleView;
        private ImageView thumbnailView;
        private FrameLayout checkView;
        /**
         * Pixel target size for thumbnails, worked out once per holder from 100 by 140 dp and used
         * by both loading paths.
         */
        private int imageWidth;
        private int imageHeight;

        public MessageViewHolder(View view, ItemActionListener listener) {
            super(view);
            this.context = view.getContext();
            this.listener = listener;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null listener makes taps do nothing; this stays null if setListener was
                    // not called before the holder was created.
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onItemClick(view, MessageViewHolder.this.getAdapterPosition());
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onItemLongClick(view, MessageViewHolder.this.getAdapterPosition());
                    }
                    // Returning true consumes the long press, so a click is not also delivered for
                    // the same touch.
                    return true;
                }
            });

            this.imageWidth = (int)ViewUtils.dpToPixels(this.context, 100.0f);
            this.imageHeight = (int)ViewUtils.dpToPixels(this.context, 140.0f);

            this.titleView = view.findViewById(R.id.title);
            this.descriptionView= view.findViewById(R.id.description);
            this.subtitleView = view.findViewById(R.id.subtitle);
            this.thumbnailView = view.findViewById(R.id.thumbnail);
            this.checkView = view.findViewById(R.id.check);
        }

        /**
         * Takes the keyword and account from the adapter on each call, so the same holder shows
         * the current search highlighting after being recycled.
         */
        public void bind(LinkLibraryAdapter adapter, MessageLibraryItem item) {
            ChatMessage message = item.getMessage();
            // The cast requires every card's message content to be a TextMessage; other content
            // throws ClassCastException here.
            TextMessage textMessage = (TextMessage)message.getContent();
            TextMessage.LinkPreview linkPreview = textMessage.getLinkPreview();
            // Cancels any download still running for this holder's callback before the row is
            // reused, so an image fetched for the previous message is not saved or shown for this
            // one.
            ServiceLocator.getImageLoader(this.context).cancelRequest(this.imageCallback);
            // The tag tells imageCallback which message a finished download belongs to, because
            // the callback has no other link to the bound item.
            this.itemView.setTag(message);

            String encodedTitle = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:title");
            // With this fallback the title is non-empty whenever the string resource is non-empty,
            // which the charAt(0) call below relies on.
            if (TextUtils.isEmpty(encodedTitle)) {
                encodedTitle = this.context.getString(R.string.link_preview_missing);
            }

            String encodedDescription = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:description");
            String thumbnailUrl = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:image");

            if (!TextUtils.isEmpty(encodedTitle)) {
                SpannableStringBuilder content = new SpannableStringBuilder(encodedTitle);
                if (!TextUtils.isEmpty(adapter.getSearchKeyword())) {
                    // Matches of the keyword are recoloured with the teal_A200 text colour; the
                    // link line below uses a background colour instead.
                    content = ViewUtils.highlightWithColor(adapter.getSearchKeyword(), content, ContextCompat.getColor(this.context, R.color.teal_A200));
                }
                this.titleView.setText(content);
                this.titleView.setVisibility(View.VISIBLE);

            } else {
                this.titleView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(encodedDescription)) {
                // When there is a description the title is kept to one line; when there is none it
                // may take up to two lines, so the card keeps a similar height.
                this.titleView.setSingleLine();
                this.titleView.setEllipsize(TextUtils.TruncateAt.END);

                SpannableStringBuilder content = new SpannableStringBuilder(encodedDescription);
                if (!TextUtils.isEmpty(adapter.getSearchKeyword())) {
                    content = ViewUtils.highlightWithColor(adapter.getSearchKeyword(), content, ContextCompat.getColor(this.context, R.color.teal_A200));
                }

                this.descriptionView.setText(content);
                this.descriptionView.setVisibility(View.VISIBLE);

            } else {
                this.titleView.setMaxLines(2);
                this.titleView.setEllipsize(TextUtils.TruncateAt.END);
                this.descriptionView.setVisibility(View.GONE);
            }

            // The link line is always set, whether or not any og values were found.
            SpannableStringBuilder content = new SpannableStringBuilder(linkPreview.getLink());
            if (!TextUtils.isEmpty(adapter.getSearchKeyword())) {
                content = ViewUtils.highlightWithBackgroundColor(adapter.getSearchKeyword(), content, ContextCompat.getColor(this.context, R.color.teal_A400));
            }
            this.subtitleView.setText(content);

            if (!TextUtils.isEmpty(thumbnailUrl)) {
                // Passing a null drawable clears the old thumbnail of a recycled row while the new
                // image loads.
                this.loadThumbnail(this.context, adapter.getAccount(), message, null, this.imageWidth, this.imageHeight, thumbnailUrl);
            } else {
                int width = this.context.getResources().getDimensionPixelSize(R.dimen.message_library_link_thumb_width);
                int height = this.context.getResources().getDimensionPixelSize(R.dimen.message_library_link_thumb_height);
                // When there is no og:image, a placeholder letter tile is drawn from the title's
                // first character. For example, a title "Weather" gives 'W', sized by the two
                // dimension resources.
                char c = encodedTitle.charAt(0);
                this.thumbnailView.setImageDrawable(new LetterDrawable(width, height, c));
            }

            // The downloaded flag drives the check overlay; LocationLibraryFragment toggles this
            // same flag to mark a row as selected.
            if (item.getDownloaded()) {
                this.checkView.setVisibility(View.VISIBLE);
            } else {
                this.checkView.setVisibility(View.GONE);
            }
        }

        /**
         * Kept in a field so bind can cancel the same instance and so the object stays referenced
         * while the loader holds the request.
         */
        private Target imageCallback = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // Takes the message from the row's tag, which is the message of the latest bind,
                // so the saved file is named for the row's current item.
                if (itemView.getTag() != null && itemView.getTag() instanceof ChatMessage) {
                    ChatMessage message = (ChatMessage)itemView.getTag();
                    String path = FilePaths.getPreviewImagePath(context, account.getTbId(), message);
                    // Saves the downloaded bitmap at quality 100 to the preview path, then reloads
                    // it from that file, resized and centre-cropped to the holder's size. Later
                    // binds find the file and skip the download.
                    boolean success = FileEncryptor.saveBitmap(bitmap, path, ImageConstants.COMPRESS_FORMAT, 100, true);
                    if (success) {
                        Uri imageUri = EncryptedFileUriHandler.buildUri(path);
                        ServiceLocator.getImageLoader(context).load(imageUri)
                                .resize(imageWidth, imageHeight)
                                .centerCrop()
                                .into(thumbnailView);
                    }
                }
            }

            // On failure the thumbnail stays as loadThumbnail left it, which is empty for a URL
            // load.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        private void loadThumbnail(Context context, ConnectionProfile account, ChatMessage message, Drawable drawable, int width, int height, String url) {
            this.thumbnailView.setImageDrawable(drawable);

            String path = FilePaths.getPreviewImagePath(context, account.getTbId(), message);
            File file = new File(path);

            // A preview saved by an earlier download is used first, so each image is fetched from
            // the network only until a save succeeds.
            if (file.exists()) {
                Uri fileUri = EncryptedFileUriHandler.buildUri(path);
                ServiceLocator.getImageLoader(context).load(fileUri)
                        .resize(width, height)
                        .centerCrop()
                        .into(this.thumbnailView);

            } else {
                // Adds an http scheme to values that lack one, for example a URL beginning with
                // two slashes. Values already starting with http, including https, are left alone.
                if (!url.startsWith("http")) {
                    url = "http:" + url;
                }
                // The download goes into imageCallback rather than straight into the view, so the
                // bitmap can be saved before it is shown.
                ServiceLocator.getImageLoader(context).load(url).into(this.imageCallback);
            }
        }
    }

    /**
     * Static because header rows need no adapter state; the text is set as given, with no search
     * highlighting.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.titleView);
        }

        public void bind(TextItem textItem) {
            this.titleView.setText(textItem.getText());
        }
    }
}
