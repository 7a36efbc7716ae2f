/*
 * Shows a chat's file library as a list of date-header rows and file rows. The list holds ChatItem
 * objects: a TextItem becomes a header row, and a FileItem becomes a row that shows the icon for
 * the first attached file's type. That file row also shows the file name, with the search keyword
 * highlighted, its size and timestamp, and its download progress or action button. The adapter
 * keeps the caller's list by reference, and its setters do not notify the RecyclerView, so the
 * caller must send the matching notify calls. Row clicks go to the OnItemClickListener as adapter
 * positions, but each holder keeps the listener that was set when it was created.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.progress.ProgressButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.ChatItem;
import unnamed.ConnectionProfile;
import unnamed.ContactManager;
import unnamed.FileItem;
import unnamed.FileUtil;
import unnamed.GroupManager;
import unnamed.ChatMessage;
import unnamed.MimeIcons;
import unnamed.PushFileMetaData;
import unnamed.TextItem;
import unnamed.ViewUtils;

public class FileLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and used by onCreateViewHolder to choose the
     * layout and holder class.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_LINK = 1;

    /**
     * Row for one file item. Click callbacks are wired once per holder and report the holder's
     * current position through getAdapterPosition(), so they stay correct after the holder is
     * rebound to another row.
     */
    public static class LinkViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView titleView;
        private TextView subtitleView;
        private ProgressButton downloadButton;
        private ImageView actionIcon;
        private FrameLayout selectionOverlay;

        private Context context;
        /**
         * Copied from the adapter when the holder is created, so a later setListener call on the
         * adapter does not reach existing holders.
         */
        private OnItemClickListener listener;

        public LinkViewHolder(View view, OnItemClickListener listener) {
            super(view);

            context = view.getContext();

            this.listener = listener;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter's listener may never have been set, so a click with no listener
                    // is ignored.
                    if (LinkViewHolder.this.listener != null) {
                        // The position is passed on unchecked, so while a layout is pending it can
                        // be RecyclerView.NO_POSITION (-1).
                        LinkViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (LinkViewHolder.this.listener != null) {
                        LinkViewHolder.this.listener.onItemLongClick(getAdapterPosition());
                    }
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });

            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.subtitle);
            downloadButton = (ProgressButton) view.findViewById(R.id.action_download);
            actionIcon = (ImageView) view.findViewById(R.id.action_button);
            selectionOverlay = (FrameLayout) view.findViewById(R.id.selection_overlay);

            // The overflow icon, tinted white, is set as the view background, and the image is set
            // to a transparent drawable so that only the background shows; the padding is 6dp
            // converted to pixels.
            Drawable drawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.appbar_overflow, R.color.white);
            ViewUtils.setBackgroundCompat(actionIcon, drawable);

            int padding = (int) ViewUtils.dpToPixels(context, 6.0f);
            actionIcon.setPadding(padding, padding, padding, padding);
            actionIcon.setImageResource(R.drawable.transparent);
        }

        public void bind(FileLibraryAdapter adapter, FileItem item) {
            ChatMessage msg = item.getMessage();

            // The cast assumes every file row's message content is PushFileMetaData; any other
            // content type throws ClassCastException.
            PushFileMetaData fileMetadata = (PushFileMetaData) msg.getContent();
            ArrayList<PushFileMetaData.FileInfo> fileInfos = fileMetadata.getFiles();
            // Only the first attached file is shown. With a null or empty list, the icon, texts
            // and buttons keep whatever an earlier bind of this holder set, and only the overlay
            // below is updated.
            if (fileInfos != null && fileInfos.size() > 0) {
                PushFileMetaData.FileInfo fileInfo = fileInfos.get(0);

                thumbnail.setImageResource(MimeIcons.iconFor(fileInfo.getContentType()));

                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(fileInfo.getName());
                // A null keyword also skips highlighting, because TextUtils.isEmpty(null) is true.
                if (!TextUtils.isEmpty(adapter.getKeyword())) {
                    stringBuilder = ViewUtils.highlightWithColor(adapter.getKeyword(), stringBuilder, ContextCompat.getColor(context, R.color.sapphire));
                }

                titleView.setText(stringBuilder);

                // The pattern comes from a string resource and uses the default locale; a new
                // formatter is built on every bind.
                DateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_parsing_format_message_timestamp), Locale.getDefault());
                String dateString = dateFormat.format(msg.getTimestamp());
                String fileSizeString = FileUtil.formatFileSize(fileInfo.getFileSize());
                // The subtitle reads "size - date", for example the formatted size followed by " -
                // " and the timestamp text.
                subtitleView.setText(fileSizeString.concat(" - ").concat(dateString));

                switch (item.getState()) {
                    case Downloading: {
                        downloadButton.setVisibility(View.VISIBLE);
                        // Computed in float as a percentage: 512 of 2048 bytes gives 0.25 * 100 =
                        // 25. A total of 0 makes the division NaN or infinite, which the int cast
                        // turns into 0 or Integer.MAX_VALUE.
                        int progress = (int) (item.getDownloadedBytes() / (float) item.getTotalBytes() * 100.0f);
                        downloadButton.setProgress(progress);
                        // The animation is started only if it is not already running, so rebinding
                        // on each progress update does not restart it.
                        if (!downloadButton.isAnimating()) {
                            downloadButton.startAnimation();
                        }
                        actionIcon.setVisibility(View.GONE);
                    }
                    break;
                    case Completed: {
                        // Stopping the animation and resetting progress keeps a recycled holder
                        // from showing another row's download.
                        if (downloadButton.isAnimating()) {
                            downloadButton.stopAnimation();
                        }
                        downloadButton.setProgress(0);
                        downloadButton.setVisibility(View.GONE);
                        actionIcon.setVisibility(View.GONE);
                    }
                    break;
                    case Normal: {
                        if (downloadButton.isAnimating()) {
                            downloadButton.stopAnimation();
                        }
                        downloadButton.setProgress(0);
                        downloadButton.setVisibility(View.GONE);
                        // The overflow action is shown only in the Normal state; the Downloading
                        // and Completed states hide it.
                        actionIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }

            // The overlay follows the item's downloaded flag, whatever the download state is, and
            // it is set even when the item has no files.
            if (item.getDownloaded()) {
                selectionOverlay.setVisibility(View.VISIBLE);
            } else {
                selectionOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds a header row that shows the text of a TextItem.
     */
    public static class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView headerView;

        public DateViewHolder(View view) {
            super(view);

            headerView = (TextView) view.findViewById(R.id.header_title);
        }

        public void bind(TextItem item) {
            headerView.setText(item.getText());
        }

    }

    /**
     * Receives adapter positions from LinkViewHolder clicks.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    private OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private Context context;
    private LayoutInflater inflater;

    private ConnectionProfile accountInfo;

    /**
     * The caller's list is kept by reference, so getItems returns that same object, and changes to
     * it show only after a notify call.
     */
    private ArrayList<ChatItem> items;

    private ContactManager itemFormatter;
    private GroupManager actionHandler;

    /**
     * Starts empty, which means no highlighting; LinkViewHolder.bind reads it through getKeyword
     * on every bind.
     */
    private String keyword;

    public FileLibraryAdapter(Context context, ConnectionProfile accountInfo, ArrayList<ChatItem> items, ContactManager itemFormatter, GroupManager actionHandler) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.accountInfo = accountInfo;
        this.items = items;

        this.itemFormatter = itemFormatter;
        this.actionHandler = actionHandler;

        keyword = "";
    }

    public ConnectionProfile getAccountInfo() {
        return accountInfo;
    }

    public ArrayList<ChatItem> getItems() {
        return items;
    }

    /**
     * Replaces the list without notifying, so the caller must call notifyDataSetChanged or a
     * similar method.
     */
    public void setItems(ArrayList<ChatItem> items) {
        this.items = items;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public ContactManager getItemFormatter() {
        return itemFormatter;
    }

    public GroupManager getActionHandler() {
        return actionHandler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than these two falls through and returns null.
        switch (viewType) {
            case TYPE_HEADER: {
                View view = inflater.inflate(R.layout.layout_listitem_date, parent, false);
                DateViewHolder holder = new DateViewHolder(view);
                return holder;
            }
            case TYPE_LINK: {
                View view = inflater.inflate(R.layout.layout_listitem_library_link, parent, false);
                LinkViewHolder holder = new LinkViewHolder(view, listener);
                return holder;
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        // The cast relies on getItemViewType having produced the holder that matches this item's
        // class.
        ChatItem item = items.get(position);
        if (item instanceof TextItem) {
            DateViewHolder holder = (DateViewHolder)rawHolder;
            holder.bind((TextItem) item);
        } else if (item instanceof FileItem) {
            LinkViewHolder holder = (LinkViewHolder) rawHolder;
            holder.bind(this, (FileItem) item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = items.get(position);
        if (item instanceof TextItem) {
            return TYPE_HEADER;
        } else if (item instanceof FileItem) {
            return TYPE_LINK;
        }
        // Other ChatItem types get the base adapter's type 0, which equals TYPE_HEADER. They are
        // given a DateViewHolder, but onBindViewHolder binds nothing for them.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ChatItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses the items' equals method, and returns -1 when the item is not in the list.
     */
    public int getItemPosition(ChatItem item) {
        return items.indexOf(item);
    }
}
