/*
 * Shows a list of AttachmentItem rows in a RecyclerView, using one row_attachment_message layout
 * per item. The adapter gives its click listener to each holder when the holder is created, and
 * each holder reports the clicked row's position back through that listener; getItem then maps the
 * position to an item. bind fills a row from the item's attachment and its DownloadState. The
 * adapter keeps the caller's list by reference, so later edits to that list appear only after the
 * caller notifies the adapter.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Finds the row's views once, in the constructor, so bind only has to set their content.
     */
    public static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private ItemClickListener listener;

        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private TextView completedView;
        private ImageView statusIcon;

        /**
         * Passes R.drawable.roundable and the given color resource id to ViewUtils for a tinted
         * drawable, which is used as the background behind the status icon.
         */
        private Drawable createIconDrawable(Context context, int color) {
            Drawable drawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.roundable, color);
            return drawable;
        }

        public AttachmentViewHolder(ItemClickListener listener, View itemView) {
            super(itemView);

            // The listener is captured once. A holder created while the adapter had no listener
            // ignores clicks for its whole life, even if a listener is set later.
            this.listener = listener;

            Context context = itemView.getContext();

            // The position is read at click time through getAdapterPosition(), so it stays correct after items
            // shift.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AttachmentViewHolder.this.listener!=null) {
                        AttachmentViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            iconView = itemView.findViewById(R.id.icon);

            nameView = itemView.findViewById(R.id.name);
            sizeView = itemView.findViewById(R.id.size);

            statusIcon = itemView.findViewById(R.id.status_icon);

            // The status icon gets a round, backgroundBlack-tinted background, padding and a
            // tinted autorenew image here; bind only switches its visibility.
            ViewUtils.setBackgroundCompat(statusIcon, createIconDrawable(context, R.color.backgroundBlack));
            // The int cast truncates the pixel value returned for 6 dp.
            int padding = (int) ViewUtils.dpToPixels(context, 6);
            statusIcon.setPadding(padding, padding, padding, padding);
            statusIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_autorenew, R.color.backgroundBlack));

            completedView = itemView.findViewById(R.id.completed);
        }

        public void bind(AttachmentAdapter adapter, AttachmentItem item) {
            Context context = adapter.getContext();

            ArticleMessage.Attachment att = item.getAttachment();

            // contentType must be non-null, because it selects the icon and is compared with
            // equals below.
            iconView.setImageResource(MimeIcons.iconFor(att.getContentType()));
            String name = att.getName();
            nameView.setText(name);

            // These three content types show no file size. The picker dialog treats the same three
            // types as already Completed.
            if (att.getContentType().equals("application/tw-url") ||
                    att.getContentType().equals("application/tw-form") ||
                    att.getContentType().equals("application/tw-article")
            ) {
                sizeView.setVisibility(View.GONE);
            } else {
                // The size label is the localized txt_filesize string, then ": ", then FileUtil's
                // formatted size.
                String filesize = context.getString(R.string.txt_filesize) + ": " + FileUtil.formatFileSize(att.getSize());
                sizeView.setText(filesize);
                sizeView.setVisibility(View.VISIBLE);
            }

            // Only Completed is told apart: every other state, from Normal to Paused, shows the
            // status icon instead. Both branches set both views because holders are reused across
            // rows.
            if (item.getState() == AttachmentItem.DownloadState.Completed) {
                statusIcon.setVisibility(View.GONE);
                completedView.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                completedView.setVisibility(View.GONE);
            }
        }
    }

    private LayoutInflater inflater;
    private ArrayList<AttachmentItem> items;

    private Context context;
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * The inflater comes from the context's system service. The list is stored by reference, not
     * copied.
     */
    public AttachmentAdapter(Context ctx, ArrayList<AttachmentItem> items) {
        super();

        this.context = ctx;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // The row is inflated with the parent so it gets layout params, but it is not attached
        // (false), because RecyclerView attaches rows itself.
        v = inflater.inflate(R.layout.row_attachment_message, parent, false);

        // The listener is handed over at this point, so setItemClickListener must be called before
        // the first holders are created.
        return new AttachmentViewHolder(this.itemClickListener, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The position must lie within the list; otherwise items.get throws.
        AttachmentItem item = items.get(position);
        ((AttachmentViewHolder) holder).bind(this, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Click handlers use this to turn the reported adapter position into an item.
     */
    public AttachmentItem getItem(int position) {
        return items.get(position);
    }
}
