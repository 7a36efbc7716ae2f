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
import java.util.Locale;

import unnamed.ServiceLocator;

/**
 * Grid of one album's photos or videos. The check badge shows an item's place in the selection
 * (1, 2, ...); videos show their length. Taps on the tile and on the badge are reported
 * separately.
 */
public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.ImageViewHolder> {

    public static final String EVENT_MAIN_IMAGE_CLICK = "EVENT_MAIN_IMAGE_CLICK";
    public static final String EVENT_CHECK_BOX_CLICK = "EVENT_CHECK_BOX_CLICK";

    public interface Listener {
        void onItemEvent(int position, String event);
    }

    private final Context context;
    private ArrayList<ImagePickerItem> items;
    private ArrayList<Integer> selectedItems;
    private Listener listener;

    public ImagePickerAdapter(Context context, ArrayList<ImagePickerItem> items, ArrayList<Integer> selectedItems) {
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<ImagePickerItem> items) {
        this.items = items;
    }

    /**
     * Grid positions in the order they were picked.
     */
    public void setSelectedItems(ArrayList<Integer> selectedItems) {
        this.selectedItems = selectedItems;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_image_picker, parent, false);
        // Square tiles: the grid's width shared by its columns.
        int size = parent.getMeasuredWidth() / spanCount(parent);
        if (size > 0) {
            view.getLayoutParams().height = size;
        }
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        ImagePickerItem item = items.get(position);

        holder.imageView.setImageDrawable(null);
        if (item.getImageUri() != null) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.default_thumbnail_size);
            ServiceLocator.getImageLoader(context)
                    .load(Uri.parse(item.getImageUri()))
                    .resize(size, size)
                    .rotate((float) item.getOrientation())
                    .centerCrop()
                    .into(holder.imageView);
        }

        int order = selectedItems != null ? selectedItems.indexOf(position) : -1;
        if (order >= 0) {
            holder.checkView.setText(String.valueOf(order + 1));
            holder.checkView.setSelected(true);
            holder.selectionOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setText("");
            holder.checkView.setSelected(false);
            holder.selectionOverlay.setVisibility(View.GONE);
        }

        if (item.getDuration() > 0) {
            long seconds = item.getDuration() / 1000;
            holder.durationView.setText(String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60));
            holder.durationView.setVisibility(View.VISIBLE);
        } else {
            holder.durationView.setVisibility(View.GONE);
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

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView checkView;
        private final TextView durationView;
        private final View selectionOverlay;

        ImageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            checkView = view.findViewById(R.id.checkView);
            durationView = view.findViewById(R.id.durationView);
            selectionOverlay = view.findViewById(R.id.selection_overlay);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report(EVENT_MAIN_IMAGE_CLICK);
                }
            });
            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report(EVENT_CHECK_BOX_CLICK);
                }
            });
        }

        private void report(String event) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemEvent(position, event);
            }
        }
    }
}
