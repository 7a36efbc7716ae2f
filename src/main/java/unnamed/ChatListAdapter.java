package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.notification.NotificationMessageFormatter;

import java.util.ArrayList;

/**
 * Rows of the recent conversations list: conversations, the workflow row and the loading or empty
 * placeholder. Names and avatars come from the contact and group caches; an entry not cached yet
 * is resolved through the dispatcher, whose listener refreshes the row. Positions given to the
 * listener are adapter positions of the RecyclerView, which the host maps back to its items.
 */
public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CONVERSATION = 0;
    private static final int TYPE_PLACEHOLDER = 1;
    private static final int TYPE_WORKFLOW = 2;

    public interface OnItemActionListener {
        void onItemClick(int position);

        /**
         * Deletes the conversation after the host has asked.
         */
        void onPinClick(int position);

        /**
         * Marks the conversation read.
         */
        void onMuteClick(int position);

        /**
         * Searches within the conversation.
         */
        void onDeleteClick(int position);

        /**
         * The workflow row was tapped.
         */
        void onUnreadClick(int position);
    }

    private final Context context;
    private final ConnectionProfile session;
    private final ContactManager contactManager;
    private final GroupManager groupManager;
    private final ConversationDatabase conversationStore;
    private final EntityEventDispatcher entityDispatcher;
    private final EntityEventDispatcher.EntityListener entityListener;
    private final LayoutInflater inflater;
    private final int avatarSize;
    private ArrayList<ListItem> items;
    private OnItemActionListener listener;

    public ChatListAdapter(Context context, ConnectionProfile session, ContactManager contactManager, GroupManager groupManager,
                           ConversationDatabase conversationStore, EntityEventDispatcher entityDispatcher,
                           EntityEventDispatcher.EntityListener entityListener, ArrayList<ListItem> items) {
        this.context = context;
        this.session = session;
        this.contactManager = contactManager;
        this.groupManager = groupManager;
        this.conversationStore = conversationStore;
        this.entityDispatcher = entityDispatcher;
        this.entityListener = entityListener;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.avatarSize = context.getResources().getDimensionPixelSize(R.dimen.list_icon_width_height);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    public ListItem getItem(int position) {
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    /**
     * Hides the unread badge of a conversation row at once, before the read state comes back.
     */
    public static void hideBadge(View rowView) {
        View badge = rowView.findViewById(R.id.conversation_badge);
        if (badge != null) {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        if (item instanceof WorkflowItem) {
            return TYPE_WORKFLOW;
        } else if (item instanceof PlaceholderItem) {
            return TYPE_PLACEHOLDER;
        }
        return TYPE_CONVERSATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_WORKFLOW:
                return new WorkflowHolder(inflater.inflate(R.layout.item_recent_workflow, parent, false));
            case TYPE_PLACEHOLDER:
                return new PlaceholderHolder(inflater.inflate(R.layout.item_recent_placeholder, parent, false));
            default:
                return new ConversationHolder(inflater.inflate(R.layout.item_recent_conversation, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder(holder, position, false);
    }

    /**
     * Binds the item at the given data position; the divider is left out under the last row of a
     * section.
     */
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isLastChildOfSection) {
        ListItem item = items.get(position);
        if (holder instanceof ConversationHolder) {
            ((ConversationHolder) holder).bind((ConversationItem) item, isLastChildOfSection);
        } else if (holder instanceof WorkflowHolder) {
            ((WorkflowHolder) holder).bind((WorkflowItem) item);
        } else if (holder instanceof PlaceholderHolder) {
            ((PlaceholderHolder) holder).bind((PlaceholderItem) item);
        }
    }

    class ConversationHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameView;
        final TextView messageView;
        final TextView timeView;
        final TextView badgeView;
        final View dividerView;

        ConversationHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.conversation_avatar);
            nameView = itemView.findViewById(R.id.conversation_name);
            messageView = itemView.findViewById(R.id.conversation_message);
            timeView = itemView.findViewById(R.id.conversation_time);
            badgeView = itemView.findViewById(R.id.conversation_badge);
            dividerView = itemView.findViewById(R.id.conversation_divider);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showActions(v);
                    return true;
                }
            });
        }

        private void showActions(View anchor) {
            PopupMenu popup = new PopupMenu(context, anchor);
            popup.getMenu().add(0, R.id.action_conversation_delete, 0, R.string.recent_action_delete_chat);
            popup.getMenu().add(0, R.id.action_conversation_read, 1, R.string.recent_action_mark_read);
            popup.getMenu().add(0, R.id.action_conversation_search, 2, R.string.recent_action_search_chat);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int position = getAdapterPosition();
                    if (listener == null || position == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    int id = menuItem.getItemId();
                    if (id == R.id.action_conversation_delete) {
                        listener.onPinClick(position);
                    } else if (id == R.id.action_conversation_read) {
                        listener.onMuteClick(position);
                    } else if (id == R.id.action_conversation_search) {
                        listener.onDeleteClick(position);
                    }
                    return true;
                }
            });
            popup.show();
        }

        void bind(ConversationItem item, boolean isLastChildOfSection) {
            Conversation conversation = item.getInfo();
            int id = conversation.getConversationId();
            boolean isGroup = conversation.isGroup();

            String name = null;
            String avatarUrl = null;
            if (isGroup) {
                Group group = groupManager.findGroup(session.getTbId(), id);
                if (group != null) {
                    name = group.getName();
                    avatarUrl = group.getAvatarUrl();
                } else {
                    entityDispatcher.enqueueResolve(item, entityListener, session, id, Entity.EntityType.Group, false);
                }
            } else {
                Contact contact = contactManager.getContactMap(session.getTbId()).get(id);
                if (contact != null) {
                    name = contact.getDisplayName();
                    avatarUrl = contact.getAvatarUrl();
                } else {
                    entityDispatcher.enqueueResolve(item, entityListener, session, id, Entity.EntityType.Contact, false);
                }
            }
            nameView.setText(!TextUtils.isEmpty(name) ? name : context.getString(R.string.placeholder_username));
            LetterAvatarDrawable letterAvatar = new LetterAvatarDrawable(context, avatarSize, id, isGroup, name);
            if (!TextUtils.isEmpty(avatarUrl)) {
                ServiceLocator.getImageLoader(context).load(avatarUrl).placeholder(letterAvatar).into(avatarView);
            } else {
                avatarView.setImageDrawable(letterAvatar);
            }

            String preview = null;
            ChatMessage latest = conversationStore.findLatest(conversation);
            if (latest != null) {
                try {
                    preview = NotificationMessageFormatter.formatMessage(context, latest, new ChatKey(id, isGroup), "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            messageView.setText(preview != null ? preview : "");

            if (conversation.getLastTime() != null && conversation.getLastTime().getTime() > 0) {
                timeView.setText(DateUtils.getRelativeTimeSpanString(context, conversation.getLastTime().getTime()));
            } else {
                timeView.setText("");
            }

            int unread = conversationStore.countUnread(conversation);
            if (unread > 0) {
                badgeView.setText(unread > 99 ? "99+" : Integer.toString(unread));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
            dividerView.setVisibility(isLastChildOfSection ? View.INVISIBLE : View.VISIBLE);
        }
    }

    class WorkflowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        WorkflowHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.workflow_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onUnreadClick(getAdapterPosition());
                    }
                }
            });
        }

        void bind(WorkflowItem item) {
            titleView.setText(context.getString(R.string.recent_workflow_count, item.getPosition()));
        }
    }

    /**
     * Type 0 is shown while the conversations load; the other types mean there is nothing to show.
     */
    class PlaceholderHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;
        final TextView textView;

        PlaceholderHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.placeholder_progress);
            textView = itemView.findViewById(R.id.placeholder_text);
        }

        void bind(PlaceholderItem item) {
            boolean loading = item.getUnreadCount() == PlaceholderItem.ItemType.TYPE_NONE;
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            textView.setText(loading ? R.string.kLoading : R.string.recent_no_conversations);
        }
    }
}
