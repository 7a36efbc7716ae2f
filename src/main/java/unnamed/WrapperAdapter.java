/*
 * Wraps a ChatListAdapter and interleaves section header rows with its rows in one RecyclerView.
 * Headers live in a SparseArray keyed by adapter position. toDataPosition and toAdapterPosition
 * convert between the two position spaces by counting the headers before a position, and each view
 * type, id and bind call goes either to a header holder or to the source at the converted
 * position. A data observer on the source forwards each change, then rebuilds the sections with
 * buildHeaders, which splits the rows after any leading pinned ones into this-week and older
 * groups, and installs them with setItems.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source view types are shifted up by one, so a source type 0 becomes 1 and never collides
     * with this value.
     */
    private static final int TYPE_HEADER = 0;

    /**
     * Keyed by adjusted adapter position; setItems appends keys in strictly rising order, so
     * valueAt order is position order.
     */
    private SparseArray<AdapterSection> headers = new SparseArray<>();
    private RecyclerView.Adapter source;

    /**
     * When false, getItemCount reports 0, hiding the headers as well as the rows of an empty
     * source.
     */
    private boolean hasItems = true;

    private Context context;
    private LayoutInflater inflater;
    private WrapperAdapterListener listener;

    public WrapperAdapter(Context context, ChatListAdapter source) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.source = source;
        // Each callback recomputes hasItems, forwards a notification, then rebuilds headers from
        // source.getItems() with forceNotify false, so no second notification is sent.
        this.source.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = WrapperAdapter.this.source.getItemCount() > 0;

                // Ensure that item order will be consist after data changed

                WrapperAdapter.this.notifyDataSetChanged();
                ArrayList<ListItem> originalItems = source.getItems();
                List<AdapterSection> sections = buildHeaders(context, originalItems);
                setItems(sections.toArray(new AdapterSection[sections.size()]), false);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = WrapperAdapter.this.source.getItemCount() > 0;
                WrapperAdapter.this.notifyItemRangeChanged(positionStart, itemCount);

                // Ensure that item order will be consist after data changed
                ArrayList<ListItem> originalItems = source.getItems();
                List<AdapterSection> sections = buildHeaders(context, originalItems);
                setItems(sections.toArray(new AdapterSection[sections.size()]), false);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = WrapperAdapter.this.source.getItemCount() > 0;
                // Insertions are reported as a full refresh rather than a range, so header rows
                // that move need no offset arithmetic.
                WrapperAdapter.this.notifyDataSetChanged();

                // Ensure that item order will be consist after data changed
                ArrayList<ListItem> originalItems = source.getItems();
                List<AdapterSection> sections = buildHeaders(context, originalItems);
                setItems(sections.toArray(new AdapterSection[sections.size()]), false);
            }

            @Override
            public void onItemRangeRemoved(int fromPosition, int itemCount) {
                hasItems = WrapperAdapter.this.source.getItemCount() > 0;

                // Ensure that item order will be consist after data changed

                ArrayList<ListItem> originalItems = source.getItems();
                // The header map still holds the old headers here. If headers sit right before and
                // right after the removed run, the whole section is gone and its header goes too:
                // with headers at 0 and 4, removing 3 rows from 1 reports removal of 4 rows from
                // 0.
                if (WrapperAdapter.this.isHeaderPosition(fromPosition - 1) &&
                        WrapperAdapter.this.isHeaderPosition(fromPosition + itemCount)) {
                    WrapperAdapter.this.notifyItemRangeRemoved(fromPosition - 1, itemCount + 1);
                    List<AdapterSection> sections = buildHeaders(context, originalItems);
                    setItems(sections.toArray(new AdapterSection[sections.size()]), false);
                } else if (WrapperAdapter.this.isHeaderPosition(fromPosition - 1) &&
                        ((hasItems && (fromPosition + itemCount == WrapperAdapter.this.getItemCount() + itemCount)) || !hasItems)) {
                    WrapperAdapter.this.notifyItemRangeRemoved(fromPosition - 1, itemCount + 1);
                    List<AdapterSection> sections = buildHeaders(context, originalItems);
                    setItems(sections.toArray(new AdapterSection[sections.size()]), false);
                } else {
                    // Otherwise only the removed rows are reported, starting at fromPosition as
                    // the source gave it.
                    WrapperAdapter.this.notifyItemRangeRemoved(fromPosition, itemCount);
                    List<AdapterSection> sections = buildHeaders(context, originalItems);
                    setItems(sections.toArray(new AdapterSection[sections.size()]), false);
                }

            }
        });
    }




    public void setListener(WrapperAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_section_header, parent, false);
            return new HeaderViewHolder(view, listener);
        }

        //noinspection unchecked
        return source.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int realPosition) {
        if (isHeaderPosition(realPosition)) {
            AdapterSection section = headers.get(realPosition);
            ((HeaderViewHolder) holder).bind(section);
        } else {
            // A row is the last of its section when the next position is not a header; the final
            // row overall also gets true because nothing follows it.
            boolean isLastChidrenOfHeadder = !isHeaderPosition(realPosition + 1);
            ((ChatListAdapter) source).bindViewHolder(holder, toDataPosition(realPosition), isLastChidrenOfHeadder);
        }
    }


    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? TYPE_HEADER : source.getItemViewType(toDataPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the second header gets
        // Integer.MAX_VALUE - 1.
        return isHeaderPosition(position) ? Integer.MAX_VALUE - headers.indexOfKey(position) : source.getItemId(toDataPosition(position));
    }

    @Override
    public int getItemCount() {
        return hasItems ? (source.getItemCount() + headers.size()) : 0;
    }

    /**
     * Sorts the given array in place by originalPosition, then shifts each header by the number of
     * headers before it: originals 0 and 3 become adjusted 0 and 4. Equal originals stay as
     * separate headers one position apart.
     */
    public void setItems(AdapterSection[] sections, boolean forceNotify) {
        headers.clear();

        // Sort by originalIndex
        Arrays.sort(sections, new Comparator<AdapterSection>() {
            @Override
            public int compare(AdapterSection o1, AdapterSection o2) {
                return compareSections(o1, o2);
            }

            public int compareSections(AdapterSection b1, AdapterSection b2) {
                if (b1.originalPosition == b2.originalPosition)
                    return 0;
                else if (b1.originalPosition < b2.originalPosition)
                    return -1;
                else
                    return 1;
            }
        });

        // Add new headers
        int count = 0;
        for (AdapterSection section : sections) {
            section.adjustedPosition = section.originalPosition + count;
            headers.append(section.adjustedPosition, section);
            count++;
        }

        // The observer passes false because it has already notified the RecyclerView of the
        // change.
        if (forceNotify)
            notifyDataSetChanged();
    }

    /**
     * Adds one for each header whose originalPosition is at or before the data position. With
     * headers at originals 0 and 3, data 2 maps to 3 and data 3 maps to 5.
     */
    public int toAdapterPosition(int originalPosition) {
        // Find nearest header
        int count = 0;
        for (int index = 0; index < headers.size(); index++) {
            AdapterSection header = headers.valueAt(index);
            if (header.originalPosition <= originalPosition) {
                count++;
                continue;
            }
            break;
        }
        return originalPosition + count;
    }

    /**
     * Header rows have no data position and return -1. Otherwise one is subtracted for each header
     * at or before the position: with headers at 0 and 4, adapter 5 maps to data 3.
     */
    public int toDataPosition(int adapterPosition) {
        if (isHeaderPosition(adapterPosition)) {
            return -1;
        }
        // Find nearest header
        int count = 0;
        for (int index = 0; index < headers.size(); index++) {
            AdapterSection header = headers.valueAt(index);
            if (header.adjustedPosition <= adapterPosition) {
                count--;
                continue;
            }
            break;
        }
        return adapterPosition + count;
    }

    public boolean isHeaderPosition(int position) {
        return headers.get(position) != null;
    }

    public static class AdapterSection {
        CharSequence title;
        /**
         * Data index of the first row under this header; adjustedPosition is its adapter position,
         * set by setItems.
         */
        int originalPosition;
        int adjustedPosition;
        String subtitle;

        public AdapterSection(int position, CharSequence title, String subtitle) {
            this.originalPosition = position;
            this.title = title;
            this.subtitle = subtitle;
        }

        public CharSequence getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView actionView;
        public WrapperAdapterListener callback;

        public HeaderViewHolder(View itemView, WrapperAdapterListener callback) {
            super(itemView);
            this.callback = callback;
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            actionView = (TextView) itemView.findViewById(R.id.action_view);
            // The listener may be null; it receives this header's adapter position at click time.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HeaderViewHolder.this.callback != null) {
                        HeaderViewHolder.this.callback.onActionClick(v, getAdapterPosition());
                    }
                }
            });
        }

        /**
         * The section is stored as the action view's tag. The action view is hidden when the
         * subtitle is null or empty.
         */
        public void bind(AdapterSection section) {
            actionView.setTag(section);
            titleView.setText(section.title);

            if (!TextUtils.isEmpty(section.subtitle)) {
                actionView.setText(section.subtitle);
                actionView.setVisibility(View.VISIBLE);
            } else {
                actionView.setVisibility(View.GONE);
            }

        }
    }

    public interface WrapperAdapterListener {
        void onItemClick(View itemView, int viewType);
        void onActionClick(View view, int position);
    }



    /**
     * Leading WorkflowItems are treated as pinned and get no header, so grouping starts right
     * after them. The scan stops at the first PlaceholderItem, or at the first ConversationItem
     * last active more than seven days ago. The result always has one or two headers, at data
     * positions.
     */
    public static List<AdapterSection> buildHeaders(Context context, ArrayList<ListItem> originalItems) {

        List<AdapterSection> headers = new ArrayList<>();

        int pinnedConversationIndex = -1;
        for (int i = 0; i < originalItems.size(); i++) {
            ListItem listItem = originalItems.get(i);
            if (listItem instanceof WorkflowItem) {
                pinnedConversationIndex = i;
            } else {
                break;
            }
        }

        long oneItemTime = new Date().getTime();
        // Seven days is 604,800,000 ms, compared against the time elapsed since each
        // conversation's last time.
        long timeToCompare = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        int oneItemIndex = -1;
        int placeHolderIndex = -1;

        int startIndex = pinnedConversationIndex >= 0 ? pinnedConversationIndex + 1 : 0;
        for (int i = startIndex; i < originalItems.size(); i++) {
            ListItem item = originalItems.get(i);
            if (item instanceof PlaceholderItem) {
                placeHolderIndex = i;
                break;
            } else if (item instanceof ConversationItem) {
                ConversationItem conversationItem = (ConversationItem) item;
                // Conversations without a last time never start the older group.
                if (conversationItem.getInfo().getLastTime() == null)
                    continue;
                if ((oneItemTime - conversationItem.getInfo().getLastTime().getTime() >  timeToCompare)) {
                    // Stored relative to startIndex, so 0 means the first scanned row is already
                    // older; startIndex is added back when the header is placed.
                    oneItemIndex = i - startIndex;
                    break;
                }
            }
        }

        // Add sections headers
        if (placeHolderIndex > 0) {
            headers.add(new AdapterSection(placeHolderIndex, context.getResources().getString(R.string.this_week), null));
        } else if (oneItemIndex == 0) {
            headers.add(new AdapterSection(startIndex, context.getResources().getString(R.string.older), null));
        } else if (oneItemIndex > 0) {
            headers.add(new AdapterSection(startIndex, context.getResources().getString(R.string.this_week), null));
            headers.add(new AdapterSection(oneItemIndex + startIndex, context.getResources().getString(R.string.older), null));
        } else {
            headers.add(new AdapterSection(startIndex, context.getResources().getString(R.string.this_week), null));
        }

        return headers;
    }

}
