/*
 * Binds a list of FieldListItem entries to RecyclerView rows using two layouts: HeaderItem entries
 * inflate a spacer row, and every other entry inflates a table row bound as a FieldItem. For each
 * field row, onBindViewHolder decides from the next entry whether a divider shows. It passes that
 * and the position to FieldViewHolder.bind, which fills the icon, value, label, chevron, divider
 * and padding from the item's CustomField. Both holders forward row clicks to one
 * OnItemClickListener with the adapter position. The listener is handed to holders when they are
 * created, so setListener reaches only holders created afterwards. setItems only replaces the list
 * reference and raises no change notification itself.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a flat list of FieldListItem rows: HeaderItem entries become spacer rows and every other entry
 * is treated as a FieldItem row.
 */
public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected LayoutInflater inflater;
    protected ArrayList<FieldListItem> items;
    /**
     * Captured by each holder in onCreateViewHolder and never updated inside existing holders.
     */
    protected OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public ItemListAdapter(Context context, ArrayList<FieldListItem> items) {
        this.context = context;
        // The inflater is fetched once here and reused for every row created.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    public ArrayList<FieldListItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<FieldListItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        // The type comes from getItemViewType. Every type other than the spacer type, including
        // the default, gets the table-row layout.
        if (type == VIEW_TYPE_SPACER) {
            View view = inflater.inflate(R.layout.list_item_2_spacer_row, parent, false);
            // Spacer holders are never bound with data; their row only reports clicks.
            return new HeaderViewHolder(listener, view);

        } else {
            View view = inflater.inflate(R.layout.list_item_2_table_row, parent, false);
            return new FieldViewHolder(listener, view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FieldListItem item = items.get(position);

        // Spacer rows need no binding, so only non-header entries continue, and they are cast to
        // FieldItem.
        if (!(item instanceof HeaderItem)) {
            boolean showDivider;

            // A divider shows only when the next entry is a field row of a different storage type.
            // Phone followed by phone shows none, phone followed by email shows one, and phone
            // followed by a HeaderItem shows none.
            if (position == getItemCount() - 1) {
                // Never need a divider under the last row
                showDivider = false;

            } else {
                // A HeaderItem directly after a field row is a spacer row, so no divider is drawn
                // above it.
                FieldListItem nextItem = items.get(position + 1);

                FieldListItem currItem = item;
                // Because && short-circuits, nextItem is cast to FieldItem only after it is known
                // not to be a HeaderItem. Any non-header entry must be a FieldItem or the cast
                // throws.
                showDivider = !(nextItem instanceof HeaderItem)
                        && !((FieldItem) currItem).getStorageInfo().getType().equals(
                        ((FieldItem) nextItem).getStorageInfo().getType()
                );
            }

            ((FieldViewHolder) holder).bind((FieldItem) item, showDivider, position);
        }
    }

    // region Spacer Field

    private static final int VIEW_TYPE_SPACER = 1;

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof HeaderItem) {
            return VIEW_TYPE_SPACER;
        }
        // The base adapter returns 0, which differs from VIEW_TYPE_SPACER, so field rows get their
        // own type.
        return super.getItemViewType(position);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private OnItemClickListener listener;

        public HeaderViewHolder(OnItemClickListener listener, View view) {
            super(view);

            this.listener = listener;
            View rowView = view.findViewById(R.id.row);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are dropped while no listener was supplied when the holder was built.
                    if (HeaderViewHolder.this.listener != null) {
                        HeaderViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    // endregion

    // region Interaction

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the adapter position of the clicked row, whether it is a spacer or a field row.
     */
    public static interface OnItemClickListener {
        void onItemClick(int position);
    }

    // endregion

    // region View Holder

    private static class FieldViewHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public ImageView iconView;
        public LinearLayout fieldContainer;
        public TextView valueView;
        public TextView labelView;
        public ImageView chevronView;
        public View dividerView;

        private OnItemClickListener listener;

        public FieldViewHolder(OnItemClickListener listener, View view) {
            super(view);
            this.listener = listener;

            rowView = view.findViewById(R.id.row);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FieldViewHolder.this.listener != null) {
                        FieldViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            iconView = (ImageView) view.findViewById(R.id.icon);
            fieldContainer = (LinearLayout) view.findViewById(R.id.field_container);
            valueView = (TextView) view.findViewById(R.id.value);
            labelView = (TextView) view.findViewById(R.id.label);
            chevronView = (ImageView) view.findViewById(R.id.chevron);
            dividerView = view.findViewById(R.id.divider);
        }

        /**
         * Each view's state is set on every branch, because holders are recycled and would
         * otherwise keep values from an earlier row.
         */
        public void bind(FieldItem item, boolean showDivider, int position) {
            Context context = iconView.getContext();
            CustomField field = item.getStorageInfo();

            // Only selected items show an icon, tinted white. Phone, email and address types get
            // their own drawable, and any other type falls back to the subject icon.
            if (item.isSelected()) {
                if (field.getType().equals("FIELD_PHONE")) {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_phone_black_24dp, R.color.white));
                } else if (field.getType().equals("FIELD_EMAIL")) {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_email_black_24dp, R.color.white));
                } else if (field.getType().equals("FIELD_ADDRESS")) {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_location_on_black_24dp, R.color.white));
                } else {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_subject_black_24dp, R.color.white));
                }
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }

            // A null or empty value shows the field name as a placeholder in disabled styling.
            if (TextUtils.isEmpty(field.getValue())) {
                valueView.setText(field.getName());
                valueView.setEnabled(false);

            } else {
                // Dates are stored as yyyy-MM-dd, parsed with the US locale and reformatted with
                // the localized pattern from resources. A value that fails to parse is shown as
                // stored.
                if (field.getType().equals("FIELD_DATE")) {
                    SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    try {
                        Date date = sdfIn.parse(field.getValue());
                        SimpleDateFormat sdfOut = new SimpleDateFormat(
                                context.getString(R.string.date_format_dashless),
                                Locale.getDefault()
                        );

                        String dateString = sdfOut.format(date);
                        valueView.setText(dateString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        valueView.setText(field.getValue());
                    }
                } else if (field.getType().equals("FIELD_ANNIVERSARY")) {
                    // Expects month-day text such as "12-25", which gives month 12 and day 25.
                    // Without exactly two parts both values stay 1, and a part that is not a
                    // number keeps its default. So "12-xx" becomes month 12, day 1.
                    String[] monthDay = field.getValue().split("-");
                    int month = 1;
                    int day = 1;

                    if (monthDay != null && monthDay.length == 2) {

                        try {
                            month = Integer.valueOf(monthDay[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            day = Integer.valueOf(monthDay[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Calendar cal = Calendar.getInstance();
                    // The year is fixed so that only month and day vary. MONTH is zero-based, so
                    // 12 becomes 11. Since 2016 is a leap year, "02-29" stays on February 29.
                    cal.set(Calendar.YEAR, 2016);
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, day);

                    SimpleDateFormat sdf = new SimpleDateFormat(
                            context.getString(R.string.date_format_anniversary),
                            Locale.getDefault()
                    );
                    String dateString = sdf.format(cal.getTime());
                    valueView.setText(dateString);

                } else {
                    valueView.setText(field.getValue());
                }
                // Re-enabled here because a recycled holder may have been disabled by an empty
                // row.
                valueView.setEnabled(true);
            }

            labelView.setText(field.getName());


            // The chevron shows only for expanded items whose field is not protected.
            if (item.isExpanded()) {
                if (field.isProtected()) {
                    chevronView.setVisibility(View.GONE);
                } else {
                    chevronView.setVisibility(View.VISIBLE);
                }
            } else {
                chevronView.setVisibility(View.GONE);
            }

            if (showDivider) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
            }

            int topPadding;
            int bottomPadding;

            // The first row gets 30dp of top padding, and every other row gets 10dp. Bottom
            // padding is always 10dp, and dp values are converted to whole pixels.
            if (position == 0) {
                topPadding = (int) ViewUtils.dpToPixels(context, 30f);
                bottomPadding = (int) ViewUtils.dpToPixels(context, 10f);
            } else {
                topPadding = (int) ViewUtils.dpToPixels(context, 10f);
                bottomPadding = (int) ViewUtils.dpToPixels(context, 10f);
            }

            rowView.setPadding(0, topPadding, 0, bottomPadding);
        }
    }

    // endregion
}
