/*
 * Feeds a RecyclerView from a list of ListItem entries, showing a HeaderItem as a header image and
 * each UnitItem as an icon cell with a label. getItemViewType maps each entry to a view type,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts the entry
 * to the type that holder expects. The list is held by reference, so whoever changes it must
 * notify the adapter. Unit clicks reach the OnItemClickListener as adapter positions.
 */
package com.allara.teamwork.ui.module.organization;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.allara.teamwork.R;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

/**
 * Adapter to display the organization header and its units in a grid.
 */
public class OrganizationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType; the activity's span lookup compares against
     * TYPE_HEADER to give headers the whole row.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_UNIT = 1;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Same list object the caller passed in, not a copy; it must contain only HeaderItem and
     * UnitItem entries.
     */
    private ArrayList<ListItem> items;
    /**
     * Edge length in pixels for the square resize of each unit icon.
     */
    private int imageSize;

    private Drawable placeholder;

    private OnItemClickListener itemClickListener;

    /**
     * Holders keep the listener they were given when created, so set this before the RecyclerView
     * creates holders; later calls do not reach existing ones.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public OrganizationAdapter(Context context, ArrayList<ListItem> schoolUnits, int imageSizePixels) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = schoolUnits;
        imageSize = imageSizePixels;
    }

    public Context getContext() {
        return context;
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Replaces the list reference only; nothing is redrawn until the caller notifies the adapter.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    /**
     * Built on first use, then the one cached Drawable is reused for every unit without an image.
     */
    private Drawable getPlaceholderDrawable() {
        if (placeholder == null) {
            placeholder = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_news_placeholder, R.color.task_default_icon_tint);
        }

        return placeholder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type comes from getItemViewType; every value other than TYPE_HEADER gets the
        // unit layout and a clickable holder.
        if (i == TYPE_HEADER) {
            View headerView = inflater.inflate(R.layout.list_item_organization_header, viewGroup, false);
            return new HeaderViewHolder(headerView);
        } else {
            View gridView = inflater.inflate(R.layout.list_item_organization_unit, viewGroup, false);
            return new UnitViewHolder(gridView, itemClickListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvViewHolder, int position) {
        ListItem li = items.get(position);
        if (rvViewHolder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) rvViewHolder).bind(this, (HeaderItem) li);
        } else if (rvViewHolder instanceof UnitViewHolder) {
            ((UnitViewHolder) rvViewHolder).bind(this, (UnitItem) li);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem li = items.get(position);
        // Anything that is not a HeaderItem counts as a unit and is later cast to UnitItem.
        return (li instanceof HeaderItem) ? TYPE_HEADER : TYPE_UNIT;
    }

    public class UnitViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView label;
        private OnItemClickListener listener;

        public UnitViewHolder(View itemView, OnItemClickListener clickListener) {
            super(itemView);
            this.listener = clickListener;

            icon = (ImageView) itemView.findViewById(R.id.image_icon);
            label = (TextView) itemView.findViewById(R.id.text_label);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Reports the holder's current position in the adapter at click time
                        // rather than the position it was bound at.
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }

        public void bind(OrganizationAdapter adapter, UnitItem ui) {
            Context context = label.getContext();
            SchoolInfo.SchoolUnit unit = ui.getUnit();
            
            // The label is the entry of the names map whose key is the default_language string
            // resource.
            label.setText(unit.getNames().get(context.getString(R.string.default_language)));
            // A non-empty unit name is loaded as the icon image; otherwise the placeholder is set,
            // which also replaces any image left from the item this recycled holder showed before.
            if (!TextUtils.isEmpty(unit.getName())) {
                ServiceLocator.getImageLoader(context)
                        .load(unit.getName())
                        .resize(imageSize, imageSize)
                        .centerCrop()
                        .into(icon);
            } else {
                icon.setImageDrawable(adapter.getPlaceholderDrawable());
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private int imageSize;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.header_image);

            // The header image is resized to a square as wide as the screen, using the screen
            // width in dp converted to pixels.
            int screenWidthDp = icon.getResources().getConfiguration().screenWidthDp;
            int screenWidthPixels = (int) ViewUtils.dpToPixels(icon.getContext(), screenWidthDp);
            imageSize = screenWidthPixels;
        }

        public void bind(OrganizationAdapter adapter, HeaderItem hi) {
            Context context = icon.getContext();
            // The header item's text is used as the image to load; with empty text nothing is
            // loaded.
            if (!TextUtils.isEmpty(hi.getText())) {
                String imgName = hi.getText();
                ServiceLocator.getImageLoader(context)
                        .load(imgName)
                        .resize(imageSize, imageSize)
                        .centerCrop()
                        .into(icon);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
