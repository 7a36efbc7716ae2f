/*
 * Shows a list of group items as rows with an avatar and a name, and narrows that list by a text
 * query. The caller supplies the full list, and the adapter's Filter builds a matching subset in
 * filteredItems. getItem and getItemCount read that subset whenever it exists and fall back to the
 * full list otherwise, so binding and row count always agree. Row taps are reported by adapter
 * position through OnItemClickListener. Register that listener before rows are created, because
 * each view holder keeps the listener it was built with.
 */
package com.allara.teamwork.ui.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;

import unnamed.AvatarBinder;
import unnamed.Group;
import unnamed.GroupItem;
import unnamed.ViewUtils;

public class GroupMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Full, unfiltered list; the filter always searches this list, never the previous filtered
     * result.
     */
    private ArrayList<GroupItem> items;
    /**
     * Built once from the resources and handed to every row through getPlaceholder, so rows share
     * one instance instead of each creating their own.
     */
    private Drawable placeholder;
    private OnItemClickListener itemClickListener;
    private Filter filter;

    /**
     * Non-null only while a non-empty query is active; it then replaces items for both getItem and
     * getItemCount, and is reset to null when the query is cleared.
     */
    private ArrayList<GroupItem> filteredItems;

    public GroupMemberAdapter(Context context, ArrayList<GroupItem> items)
    {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.placeholder = ViewUtils.getDefaultNetworkDrawable(context.getResources());
        // The filter is created once here, so getFilter returns the same instance each time and
        // its lastFilter state carries over between queries.
        initFilter();
    }

    public ArrayList<GroupItem> getItems()
    {
        return items;
    }

    public void setItems(ArrayList<GroupItem> items)
    {
        // Only swaps the reference; the caller must notify, and while a query is active the old
        // filteredItems stay visible until the filter runs again.
        this.items = items;
    }

    public Drawable getPlaceholder()
    {
        return placeholder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = layoutInflater.inflate(R.layout.item_group_member, parent, false);
        return new MemberViewHolder(itemClickListener, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        GroupItem item = getItem(position);
        MemberViewHolder rowHolder = (MemberViewHolder) holder;
        rowHolder.bind(this, item.getGroup());
    }

    public GroupItem getItem(int position)
    {
        // A tap can report RecyclerView.NO_POSITION (-1), which lands here and yields null rather
        // than an exception.
        if (position < 0) {
            return null;
        }
        // Positions index the filtered list when one exists, so with 10 items and 3 matches,
        // position 2 is the third match and position 3 is null.
        ArrayList<GroupItem> filteredItems = getFilteredItems();
        if (filteredItems != null) {
            if (position < filteredItems.size()) {
                return filteredItems.get(position);
            }
            return null;
        }
        ArrayList<GroupItem> items = getItems();
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount()
    {
        ArrayList<GroupItem> filteredItems = getFilteredItems();
        if (filteredItems != null) {
            return filteredItems.size();
        }
        return getItems().size();
    }

    @Override
    public Filter getFilter()
    {
        return filter;
    }

    private ArrayList<GroupItem> getFilteredItems()
    {
        return filteredItems;
    }

    private void initFilter()
    {
        this.filter = new Filter()
        {
            // Holds the previous query so publishResults can tell whether the visible list really
            // changed.
            CharSequence lastFilter = null;

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Runs on the Filter's worker thread; a null or empty query returns null, which
                // publishResults reads as "show everything".
                if (constraint != null && constraint.length() != 0)
                {
                    final ArrayList<GroupItem> foundItems = new ArrayList<GroupItem>();
                    FilterResults filterResults = new FilterResults();
                    // Matches are collected from the full list in its original order, so filtered
                    // rows keep their relative positions.
                    for (GroupItem item : getItems())
                    {
                        if (matchesFilter(item, constraint)) {
                            foundItems.add(item);
                        }
                    }

                    filterResults.values = foundItems;
                    filterResults.count = foundItems.size();
                    return filterResults;
                }
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // No results means the full list is shown again
                filteredItems = (results == null) ? null : (ArrayList<GroupItem>) results.values;

                // TextUtils.equals handles the case where only one of the two is null
                boolean filterChanged = (TextUtils.equals(constraint, lastFilter)) == false || filteredItems != null;
                // Keep reference to the string for future filters
                lastFilter = (constraint == null) ? null : constraint;
                // Announce the UI that the results (filtered list) has been updated
                if (filterChanged) {
                    // Refreshes when the constraint text differs or a new filtered list replaces
                    // the old one.
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * An empty query matches everything; otherwise the decision is left to the item's own
     * matchesFilter with the query as a String.
     */
    public boolean matchesFilter(GroupItem item, CharSequence filter) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        }
        String filterString = filter.toString();
        return item.matchesFilter(filterString);
    }

    public static interface OnItemClickListener {
        void onItemClick(int position);
    }

    class MemberViewHolder extends RecyclerView.ViewHolder
    {
        private OnItemClickListener clickListener;
        private CircularImageView avatarView;
        private TextView nameView;

        /**
         * The listener is captured at creation, so a listener set on the adapter later only
         * reaches holders created after that.
         */
        public MemberViewHolder(OnItemClickListener clickListener, View itemView) {
            super(itemView);

            this.clickListener = clickListener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (MemberViewHolder.this.clickListener != null) {
                        // The position is read at click time, so it reflects moves since binding;
                        // the fragment turns it back into an item through getItem.
                        MemberViewHolder.this.clickListener.onItemClick(getAdapterPosition());
                    }
                }
            });

            this.avatarView = (CircularImageView) itemView.findViewById(R.id.avatar_image_view);
            this.nameView = (TextView) itemView.findViewById(R.id.first_name_text_view);
        }

        public void bind(GroupMemberAdapter adapter, Group group) {
            Context context = avatarView.getContext();
            // The avatar is sized from the list_avatar_size dimension and falls back to the
            // adapter's shared placeholder drawable.
            AvatarBinder.Companion.bindAvatar(group, context, this.avatarView, adapter.getPlaceholder(), context.getResources().getDimensionPixelSize(R.dimen.list_avatar_size));
            nameView.setText(group.getName());
        }
    }
}
