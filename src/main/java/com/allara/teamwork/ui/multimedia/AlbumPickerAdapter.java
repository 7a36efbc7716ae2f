package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.ServiceLocator;

/**
 * Grid of gallery albums: cover, name and item count. A tap reports EVENT_MAIN_IMAGE_CLICK.
 */
public class AlbumPickerAdapter extends RecyclerView.Adapter<AlbumPickerAdapter.AlbumViewHolder> {

    public static final String EVENT_MAIN_IMAGE_CLICK = "EVENT_MAIN_IMAGE_CLICK";

    public interface OnItemClickListener {
        void onItemClick(int position, String event);
    }

    private final Context context;
    private final ArrayList<AlbumEntry> items;
    private OnItemClickListener listener;

    /**
     * The list is kept by reference; the caller fills it and notifies.
     */
    public AlbumPickerAdapter(Context context, ArrayList<AlbumEntry> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_album, parent, false);
        // Square covers: the grid's width shared by its columns.
        int size = parent.getMeasuredWidth() / spanCount(parent);
        if (size > 0) {
            view.findViewById(R.id.coverView).getLayoutParams().height = size;
        }
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        AlbumEntry album = items.get(position);
        holder.nameView.setText(album.getName());
        holder.countView.setText(String.valueOf(album.getItems().size()));

        holder.coverView.setImageDrawable(null);
        ImagePickerItem cover = album.getCover();
        if (cover != null && cover.getImageUri() != null) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.album_cover_size);
            ServiceLocator.getImageLoader(context)
                    .load(Uri.parse(cover.getImageUri()))
                    .resize(size, size)
                    .rotate((float) cover.getOrientation())
                    .centerCrop()
                    .into(holder.coverView);
        }
    }

    private static int spanCount(ViewGroup parent) {
        if (parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager) {
            return ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final TextView nameView;
        private final TextView countView;

        AlbumViewHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.coverView);
            nameView = view.findViewById(R.id.nameView);
            countView = view.findViewById(R.id.countView);
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position, EVENT_MAIN_IMAGE_CLICK);
                    }
                }
            });
        }
    }
}
