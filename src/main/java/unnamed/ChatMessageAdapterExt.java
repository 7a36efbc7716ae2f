/*
 * Extends the chat adapter with five more row kinds: a text header, a contact row with avatar,
 * name and time, a status line, a weekday date line and a divider. Each is recognised by its row
 * class before the parent looks at it. Any other row is handed to ChatAdapter for both its view
 * type and its binding. The inner holders look up their views once, and the contact holder reports
 * taps through OnItemClickListener using the row's adapter position.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChatMessageAdapterExt extends ChatAdapter {

    /**
     * Extra view type codes, tested here before the parent's switch. Codes not listed fall through
     * to ChatAdapter.
     */
    private static final int TYPE_HEADER = 14;
    private static final int TYPE_CONTACT = 15;
    private static final int TYPE_STATUS = 16;
    private static final int TYPE_DATE = 17;
    private static final int TYPE_DIVIDER = 18;

    /**
     * Handed to each contact holder when it is created, so set it before the list builds holders.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ChatMessageAdapterExt(
            Context context,
            ConnectionProfile connectionProfile,
            ChatKey chatTarget,
            TeamworkApplication application,
            EntityEventDispatcher.EntityListener entityListener,
            CopyOnWriteArrayList<ChatRowData> items,
            ChatMessage.MessageKey messageKey,
            String userName
    ) {
        super(context, connectionProfile, chatTarget, application, entityListener, items, messageKey, userName);
    }

    /**
     * Codes without a case here reach the parent's switch, which sends unknown ones to its
     * unsupported holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                View v = inflater.inflate(R.layout.holder_chat_date_header2, parent, false);
                return new HeaderViewHolder(v);
            case TYPE_CONTACT:
                View cv = inflater.inflate(R.layout.holder_chat_message_conversation, parent, false);
                return new ContactViewHolder(cv, itemClickListener);
            case TYPE_STATUS:
                View sv = inflater.inflate(R.layout.holder_chat_message_status, parent, false);
                return new StatusViewHolder(sv);
            case TYPE_DATE:
                View dv = inflater.inflate(R.layout.holder_chat_message_date, parent, false);
                return new DateViewHolder(dv);
            case TYPE_DIVIDER:
                View dvv = inflater.inflate(R.layout.holder_chat_message_divider, parent, false);
                return new DividerViewHolder(dvv);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Tests the extra row classes first. Any other row is bound by ChatAdapter, which also
     * computes the message display flags.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatRowData item = items.get(position);
        if (item instanceof DateHeaderItem) {
            DateHeaderItem row = (DateHeaderItem) item;
            ((HeaderViewHolder) holder).bind(row);
        } else if (item instanceof StatusItem) {
            StatusItem row = (StatusItem) item;
            ((StatusViewHolder) holder).bind(row);
        } else if (item instanceof UpdatedAtRowData) {
            UpdatedAtRowData row = (UpdatedAtRowData) item;
            ((DateViewHolder) holder).bind(row);
        } else if (item instanceof ChatMessageRowData) {
            ChatMessageRowData row = (ChatMessageRowData) item;
            ((ContactViewHolder) holder).bind(this, row);
        } else if (item instanceof DividerRowData) {
            // dividers have nothing to bind
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Must pick the same class for each row as onBindViewHolder does, because the binder casts to
     * the holder created for the returned code.
     */
    @Override
    public int getItemViewType(int position) {
        ChatRowData item = items.get(position);
        if (item instanceof DateHeaderItem) {
            return TYPE_HEADER;
        } else if (item instanceof ChatMessageRowData) {
            return TYPE_CONTACT;
        } else if (item instanceof UpdatedAtRowData) {
            return TYPE_DATE;
        } else if (item instanceof StatusItem) {
            return TYPE_STATUS;
        }  else if (item instanceof DividerRowData) {
            return TYPE_DIVIDER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the tapped view and its current adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The listener is fixed when the holder is constructed, and the views are looked up once here.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private OnItemClickListener listener;
        public CircularImageView avatarView;
        public TextView nameText;
        public TextView timeText;
        public View divider;

        public ContactViewHolder(View view, OnItemClickListener listener) {
            super(view);
            this.context = view.getContext();
            this.listener = listener;
            this.avatarView = (CircularImageView) view.findViewById(R.id.img_avatar);
            this.nameText = (TextView) view.findViewById(R.id.txt_name);
            this.timeText = (TextView) view.findViewById(R.id.txt_time);
            this.divider = view.findViewById(R.id.view_divider);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() returning -1 is checked before the listener is called,
                    // and the listener gets it as the position.
                    if (listener != null && getAdapterPosition() != -1) {
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }

        /**
         * Every view is written on each bind, so a recycled holder carries nothing over from an
         * earlier row.
         */
        public void bind(ChatMessageAdapterExt adapter, ChatMessageRowData item) {
            Contact contact = item.getChatMessage();
            // The avatar_medium dimension, in pixels, sizes both loaded images and the letter
            // avatar, so the two paths give the same square.
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_medium);
            // A URL that is not empty loads through the shared image loader with the adapter's
            // default avatar as a placeholder. A null or empty URL draws a LetterAvatarDrawable
            // from the contact's id and display name instead.
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                ServiceLocator.getImageLoader(context).load(contact.getAvatarUrl())
                        .placeholder(adapter.getDefaultAvatar())
                        .resize(avatarSize, avatarSize).into(avatarView);
            } else {
                avatarView.setImageDrawable(
                        new LetterAvatarDrawable(context, avatarSize, contact.getTbId(), false, contact.getDisplayName()));
            }

            nameText.setText(contact.getDisplayName());
            // When the time is null the text is cleared, so a recycled holder does not show an
            // earlier row's time.
            if (item.getTime() != null) {
                timeText.setText(DateFormatUtils.formatDateTime(context, item.getTime()));
            } else {
                timeText.setText("");
            }
            // A selected row's divider runs to the left edge with margin 0, while other rows are
            // inset by chat_item_divider_margin. The existing params object is changed in place.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
            if (item.isSelected()) {
                params.leftMargin = 0;
            } else {
                params.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.chat_item_divider_margin);
            }
        }
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        public TextView statusText;

        public StatusViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            this.statusText = (TextView) view.findViewById(R.id.txt_status);
        }

        public void bind(StatusItem item) {
            // A count above zero shows send_conv_succeed formatted with the count and a
            // lower-cased action word; type 3 picks the applied word and any other type the follow
            // word. For example, count 4 with type 3 gives the succeed text with 4 and the applied
            // word. A count of zero hides the line, and a negative count shows a dash.
            if (item.getCount() > 0) {
                String type;
                if (item.getType() == 3) {
                    type = context.getString(R.string.send_conv_applied).toLowerCase();
                } else {
                    type = context.getString(R.string.send_conv_follow).toLowerCase();
                }
                statusText.setText(context.getString(R.string.send_conv_succeed, item.getCount(), type));
                statusText.setVisibility(View.VISIBLE);
            } else if (item.getCount() == 0) {
                statusText.setVisibility(View.GONE);
            } else {
                statusText.setText("－");
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }

    public class DateViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        public TextView dateText;

        public DateViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            this.dateText = (TextView) view.findViewById(R.id.txt_date);
        }

        public void bind(UpdatedAtRowData item) {
            // The label is the weekday format of the row's date, from
            // DateFormatUtils.formatWeekDay.
            dateText.setText(DateFormatUtils.formatWeekDay(context, item.getDate()));
        }
    }

    public class DividerViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        public DividerViewHolder(View view) {
            super(view);
            this.context = view.getContext();
        }

        public void bind(DividerRowData item) {

        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        public TextView headerText;
        public ImageView iconView;

        public HeaderViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            this.headerText = (TextView) view.findViewById(R.id.txt_header);
            this.iconView = (ImageView) view.findViewById(R.id.icon);
        }

        public void bind(DateHeaderItem item) {
            headerText.setText(item.getText());
        }
    }

}
