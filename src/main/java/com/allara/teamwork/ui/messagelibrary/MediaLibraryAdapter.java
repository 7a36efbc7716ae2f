package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.ChatItem;
import unnamed.ConnectionProfile;
import unnamed.EncryptedFileUriHandler;
import unnamed.FilePaths;
import unnamed.MessageLibraryItem;
import unnamed.ChatMessage;
import unnamed.PushFileMetaData;
import unnamed.ServiceLocator;
import unnamed.TextItem;

/**
 * Grid adapter of the media tab: TextItem rows are month headers spanning the grid, MessageLibraryItem
 * rows are square image or video thumbnails. The selection overlay follows the item's downloaded
 * flag, as in the other library adapters.
 */
public class MediaLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_MEDIA = 1;

    public interface OnItemActionListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    private Context context;
    private LayoutInflater inflater;
    private ConnectionProfile session;
    private ArrayList<ChatItem> items;
    private OnItemActionListener listener;

    /**
     * The list is kept by reference; the caller notifies after changing it.
     */
    public MediaLibraryAdapter(Context context, ConnectionProfile session, ArrayList<ChatItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.session = session;
        this.items = items;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public ArrayList<ChatItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ChatItem> items) {
        this.items = items;
    }

    public ChatItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof TextItem ? TYPE_HEADER : TYPE_MEDIA;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.layout_listitem_date, parent, false));
        }

        View view = inflater.inflate(R.layout.list_item_media_library, parent, false);
        // Square cells: the grid's width shared by its columns.
        int spanCount = 1;
        if (parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
        }
        int size = parent.getMeasuredWidth() / spanCount;
        if (size > 0) {
            view.getLayoutParams().height = size;
        }
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem item = items.get(position);
        if (item instanceof TextItem) {
            ((HeaderViewHolder) holder).headerView.setText(((TextItem) item).getText());
        } else if (item instanceof MessageLibraryItem) {
            ((MediaViewHolder) holder).bind((MessageLibraryItem) item);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerView;

        HeaderViewHolder(View view) {
            super(view);
            headerView = view.findViewById(R.id.header_title);
        }
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private ImageView videoIndicator;
        private FrameLayout selectionOverlay;

        MediaViewHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.thumbnail);
            videoIndicator = view.findViewById(R.id.video_indicator);
            selectionOverlay = view.findViewById(R.id.selection_overlay);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemLongClick(getAdapterPosition());
                    }
                    return true;
                }
            });
        }

        void bind(MessageLibraryItem item) {
            ChatMessage message = item.getMessage();
            thumbnailView.setImageDrawable(null);
            ServiceLocator.getImageLoader(context).cancelRequest(thumbnailView);

            ArrayList<PushFileMetaData.FileInfo> files = ((PushFileMetaData) message.getContent()).getFiles();
            boolean video = false;
            if (files != null && files.size() > 0) {
                PushFileMetaData.FileInfo file = files.get(0);
                video = file.getContentType().startsWith("video");

                String localPath = video
                        ? FilePaths.getVideoThumbnailPath(context, session.getTbId(), message, 0)
                        : FilePaths.getImagePreviewPath(context, session.getTbId(), message, 0);
                int size = itemView.getLayoutParams().height;
                if (size <= 0) {
                    size = context.getResources().getDimensionPixelSize(R.dimen.media_library_grid_size);
                }

                // A preview saved by the chat is used first, the server preview otherwise.
                if (new File(localPath).exists()) {
                    Uri uri = EncryptedFileUriHandler.buildUri(localPath);
                    ServiceLocator.getImageLoader(context).load(uri).resize(size, size).centerCrop().into(thumbnailView);
                } else if (!TextUtils.isEmpty(file.getPreviewUrl())) {
                    ServiceLocator.getImageLoader(context).load(file.getPreviewUrl()).resize(size, size).centerCrop().into(thumbnailView);
                }
            }

            videoIndicator.setVisibility(video ? View.VISIBLE : View.GONE);
            selectionOverlay.setVisibility(item.getDownloaded() ? View.VISIBLE : View.GONE);
        }
    }
}
