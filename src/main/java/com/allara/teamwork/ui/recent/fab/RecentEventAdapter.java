/*
 * Backs a RecyclerView of recent call rows, each pairing an optional contact, a time and a phone
 * field. The adapter holds the full list and, after a non-empty search, a separate filtered list;
 * getItem and getItemCount read the filtered list whenever it is non-null, so a search narrows the
 * rows without touching the full list. The Filter builds its subset from the full list and swaps
 * it in on publish, returning to the full list when the query is empty. Each EventViewHolder binds
 * an avatar, a title and a subtitle showing either the call's age or its date, and forwards row
 * clicks to the listener.
 */
package com.allara.teamwork.ui.recent.fab;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.Contact;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class RecentEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * 24 hours in milliseconds (86,400,000); calls at most this old show a relative age in the
     * subtitle, older ones a formatted date.
     */
    private static final long RECENT_WINDOW_MILLIS = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
    private Context context;
    private LayoutInflater inflater;
    private RecentEventAdapter.OnItemClickListener itemClickListener;
    private ArrayList<CallListItem> items;
    /**
     * Null when no search is active; after a non-empty query it is non-null, possibly empty, and
     * takes precedence over items.
     */
    private ArrayList<CallListItem> filteredItems;
    private Filter filter;

    private android.graphics.drawable.Drawable defaultAvatar;

    public android.graphics.drawable.Drawable getDefaultAvatar() {
        return defaultAvatar;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setItemClickListener(RecentEventAdapter.OnItemClickListener itemClickListener) {
        // Each holder keeps the listener it was given in onCreateViewHolder, so this must be set
        // before holders are created to reach every row.
        this.itemClickListener = itemClickListener;
    }

    public RecentEventAdapter(Context context, ArrayList<CallListItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.defaultAvatar = ViewUtils.getDefaultGroupDrawable(context.getResources());
        this.items = items;
        this.createFilter();
    }

    public ArrayList<CallListItem> getItems() {
        return this.items;
    }

    /**
     * Only the full list is replaced; an active filtered list keeps being shown until the filter
     * runs again, and the caller must notify the adapter.
     */
    public void setItems(ArrayList<CallListItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.list_item_event, parent, false);
        RecentEventAdapter.EventViewHolder viewHolder = new RecentEventAdapter.EventViewHolder(this.itemClickListener, view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CallListItem item = this.getItem(position);
        EventViewHolder viewHolder = (EventViewHolder) holder;
        viewHolder.bind(item, position);
    }

    /**
     * Out-of-range positions, including the -1 NO_POSITION a click can report for a row being
     * removed, return null instead of throwing.
     */
    public CallListItem getItem(int position) {
        if (position < 0) {
            return null;
        } else {
            ArrayList<CallListItem> filteredItems = this.getFilteredItems();
            if (filteredItems != null) {
                if (position >= filteredItems.size())
                    return null;
                return filteredItems.get(position);
            } else {
                ArrayList<CallListItem> items = this.getItems();
                if (position >= items.size())
                    return null;
                return items.get(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<CallListItem> filteredItems = this.getFilteredItems();
        if (filteredItems != null)
            return filteredItems.size();
        return this.getItems().size();
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    private ArrayList<CallListItem> getFilteredItems() {
        return filteredItems;
    }

    private void createFilter() {
        this.filter = new Filter() {
            // Remembers the previous query so an unchanged query with no new results does not
            // redraw the list.
            private CharSequence lastQuery = null;

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Stays null for a null or empty query, which publishResults turns into
                // filteredItems = null, meaning the full list is shown again.
                FilterResults filterResults = null;
                if (constraint != null && constraint.length() != 0)
                {
                    ArrayList<CallListItem> filteredItems = new ArrayList<>();
                    filterResults = new FilterResults();

                    // Always scans the full list rather than the previous result, so both
                    // narrowing and widening a query work.
                    for (CallListItem item : getItems()) {
                        if (matches(item, constraint)) {
                            filteredItems.add(item);
                        }
                    }

                    filterResults.values = filteredItems;
                    filterResults.count = filteredItems.size();

                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<CallListItem> previousItems = filteredItems;
                // Publishing runs on the UI thread, the same thread on which getItem and
                // getItemCount read filteredItems.
                filteredItems = results == null ? null : (ArrayList<CallListItem>) results.values;
                // A changed query or a new result list triggers a redraw.
                boolean shouldReload = !TextUtils.equals(constraint, lastQuery) || previousItems != filteredItems;
                lastQuery = constraint == null ? null : constraint;
                // Each non-empty query yields a new list object, so it always redraws; only an
                // empty query following another empty query (null list to null list, equal text)
                // skips the redraw.
                if (shouldReload) {
                    notifyDataSetChanged();
                }
            }
        };
    }

    public boolean matches(CallListItem item, CharSequence constraint) {
        // An empty constraint matches every item; otherwise the item decides how the query text is
        // compared.
        return TextUtils.isEmpty(constraint) || item.matchesFilter(constraint.toString());
    }

    /**
     * Non-static inner class, so bind can use the adapter's context and defaultAvatar.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        public CircularImageView avatar;
        public TextView title;
        public TextView subtitle;
        public View container;
        private RecentEventAdapter.OnItemClickListener listener;

        public EventViewHolder(RecentEventAdapter.OnItemClickListener listener, View v) {
            super(v);

            this.listener = listener;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is the one captured when the holder was created; null means
                    // none had been set by then, and clicks are ignored.
                    if (EventViewHolder.this.listener != null) {
                        // The adapter position indexes the current list, filtered or not, which is
                        // the same list getItem reads.
                        EventViewHolder.this.listener.onItemClick(v, EventViewHolder.this.getAdapterPosition());
                    }
                }
            });

            this.avatar = (CircularImageView) v.findViewById(R.id.group_image);
            this.title = (TextView) v.findViewById(R.id.text_title);
            this.subtitle = (TextView) v.findViewById(R.id.text_subtitle);
            this.container = v.findViewById(R.id.vg_selected);
        }

        public void bind(CallListItem item, int position) {
            Context context = this.avatar.getContext();
            Contact contact = item.getContact();
            // One pixel size serves both the loader's resize and the letter drawable, so both
            // kinds of avatar render at the same square size.
            int imageSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_avatar_size);

            // A contact with an avatar URL loads the image, a contact without one gets a letter
            // drawable, and a row with no contact gets the group default. A load still pending for
            // the row's earlier call is cancelled first, so it cannot land on this one.
            ServiceLocator.getImageLoader(context).cancelRequest(this.avatar);
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                    // load icon
                    ServiceLocator.getImageLoader(context).load(contact.getAvatarUrl())
                            .placeholder(RecentEventAdapter.this.defaultAvatar)
                            .resize(imageSize, imageSize)
                            .centerCrop()
                            .into(this.avatar);
                } else {
                    // load default icon
                    this.avatar.setImageDrawable(new LetterAvatarDrawable(context, imageSize, contact.getTbId(), false, contact.getDisplayName()));
                }
            } else {
                this.avatar.setImageDrawable(RecentEventAdapter.this.defaultAvatar);
            }

            // Without a contact, the title falls back to the raw phone value.
            String name = contact != null ? contact.getDisplayName() : item.getPhone().getValue();
            this.title.setText(name);

            // The phone field is never null for the rows the fragment builds, since it only
            // creates rows whose field parsed.
            String details = item.getPhone().getName();
            // Age in milliseconds; a date in the future gives a negative value and so takes the
            // relative branch.
            long timeDifference = new Date().getTime() - item.getDate().getTime();
            String timePlace;
            if (timeDifference <= RECENT_WINDOW_MILLIS) {
                // Conversion truncates: 150 minutes ago is 9,000,000 ms, giving 2 hours; 45
                // minutes ago gives 0 hours and falls through to the minutes text, 45.
                long timeReminder = TimeUnit.HOURS.convert(timeDifference, TimeUnit.MILLISECONDS);
                if (timeReminder > 0) {
                    timePlace = details + ", " + timeReminder + " " + RecentEventAdapter.this.context.getString(R.string.lowercase_hours);
                } else {
                    timePlace = details + ", " + TimeUnit.MINUTES.convert(timeDifference, TimeUnit.MILLISECONDS) + " " + RecentEventAdapter.this.context.getString(R.string.lowercase_minutes);
                }
            } else {
                // The pattern comes from a string resource and is formatted in the device's
                // default locale and time zone.
                String dateFormat = RecentEventAdapter.this.context.getString(R.string.pattern_date);
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
                timePlace = details + ", " + sdf.format(item.getDate());
            }
            this.subtitle.setText(timePlace);
        }
    }
}
