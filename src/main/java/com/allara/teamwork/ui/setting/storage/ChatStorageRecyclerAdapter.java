/*
 * Lists chat storage usage in a RecyclerView, where each entry in the StorageItem list becomes one
 * row of three kinds: a per-conversation row (RecentItem), a clear-storage action
 * (ClearStorageItem) or a per-message-type row (MessageTypeItem). The adapter maps each item class
 * to a view type, inflates the matching layout and hands binding to the holder, passing itself so
 * the holder can reach the shared managers, dispatcher and placeholders through the getters.
 * Conversation rows look up the group or contact to draw an avatar and ask the
 * EntityEventDispatcher to resolve unknown ones in the background. A negative message count or
 * size is shown as a loading text until a real value arrives. Clicks and long clicks go to one
 * OnItemClickListener as adapter positions, which index into the same list returned by getData and
 * getItem.
 */
package com.allara.teamwork.ui.setting.storage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;

import unnamed.ClearStorageItem;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.ConversationDatabase;
import unnamed.Conversation;
import unnamed.Entity;
import unnamed.FileUtil;
import unnamed.Group;
import unnamed.GroupManager;
import unnamed.LetterAvatarDrawable;
import unnamed.MessageTypeItem;
import unnamed.RecentItem;
import unnamed.ServiceLocator;
import unnamed.ConnectionProfile;
import unnamed.StorageItem;
import unnamed.EntityEventDispatcher;
import unnamed.ViewUtils;
import unnamed.UserSyncManager;

/**
 * Holders are inner (non-static) classes, so RecentItemHolder reads the outer sessionInfo directly
 * while getting the other dependencies through the adapter argument.
 */
public final class ChatStorageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    /**
     * Supplies the account id used as the first key for group and contact lookups, and is passed
     * to the background resolver.
     */
    private final ConnectionProfile sessionInfo;
    @NonNull
    private final UserSyncManager userManager;
    @NonNull
    private final EntityEventDispatcher tbEntitiesAsyncLoader;
    @NonNull
    private final EntityEventDispatcher.EntityListener tbEntitiesLoaderListener;
    @NonNull
    private final ContactManager contactManager;
    @NonNull
    private final GroupManager groupManager;
    @NonNull
    private final ConversationDatabase conversationDatabaseAdapter;

    /**
     * Built once in the constructor and reused by every row, both as the image loader placeholder
     * and as the image shown while an entity is unresolved.
     */
    @NonNull
    private final Drawable avatarPlaceholder, groupLogoPlaceholder;
    /**
     * Backing list for every position-based method, so its order defines the row order and the
     * positions reported to the click listener.
     */
    @NonNull
    private ArrayList<StorageItem> data;

    private final LayoutInflater layoutInflater;
    /**
     * Three distinct ids that getItemViewType returns and onCreateViewHolder switches on; the two
     * methods must stay in step, because a type with no branch here gets no matching layout.
     */
    private final int ITEM_VIEW_TYPE_HEADER = 0, ITEM_VIEW_TYPE_CLEAR = 1, ITEM_VIEW_TYPE_MESSAGE_TYPE = 2;

    /**
     * Read only when a holder is created, so holders built before setOnItemClickListener keep the
     * old (possibly null) listener.
     */
    private OnItemClickListener onItemClickListener;

    public ChatStorageRecyclerAdapter(@NonNull Context mContext,
                                      @NonNull ConnectionProfile sessionInfo,
                                      @NonNull UserSyncManager userManager,
                                      @NonNull ContactManager contactManager,
                                      @NonNull GroupManager groupManager,
                                      @NonNull ConversationDatabase conversationDatabaseAdapter,
                                      @NonNull EntityEventDispatcher tbEntitiesAsyncLoader,
                                      @NonNull EntityEventDispatcher.EntityListener tbEntitiesLoaderListener,
                                      @NonNull ArrayList<StorageItem> data) {
        this.mContext = mContext;
        this.sessionInfo = sessionInfo;
        this.userManager = userManager;
        this.contactManager = contactManager;
        this.groupManager = groupManager;
        this.conversationDatabaseAdapter = conversationDatabaseAdapter;
        this.tbEntitiesAsyncLoader = tbEntitiesAsyncLoader;
        this.tbEntitiesLoaderListener = tbEntitiesLoaderListener;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(mContext);
        avatarPlaceholder = ViewUtils.getDefaultAvatarDrawable(mContext.getResources());
        groupLogoPlaceholder = ViewUtils.getDefaultGroupDrawable(mContext.getResources());
    }

    @NonNull
    public final UserSyncManager getUserManager() {
        return userManager;
    }

    @NonNull
    public final ContactManager getContactManager() {
        return contactManager;
    }

    @NonNull
    public final GroupManager getGroupManager() {
        return groupManager;
    }

    @NonNull
    public final ConversationDatabase getConversationDatabaseAdapter() {
        return conversationDatabaseAdapter;
    }

    @NonNull
    public final EntityEventDispatcher getTbEntitiesAsyncLoader() {
        return tbEntitiesAsyncLoader;
    }

    @NonNull
    public final EntityEventDispatcher.EntityListener getTbEntitiesLoaderListener() {
        return tbEntitiesLoaderListener;
    }

    /**
     * Only swaps the reference; no notify call is made here, so the caller must notify the adapter
     * for the list to redraw.
     */
    public final void setData(@NonNull ArrayList<StorageItem> data) {
        this.data = data;
    }

    @NonNull
    public final ArrayList<StorageItem> getData() {
        return data;
    }

    /**
     * Set this before the RecyclerView creates its first holders, because each holder copies the
     * listener in its constructor.
     */
    public final void setOnItemClickListener(@NonNull OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    public final Drawable getAvatarPlaceholder() {
        return avatarPlaceholder;
    }

    @NonNull
    public final Drawable getGroupLogoPlaceholder() {
        return groupLogoPlaceholder;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A RecentItem reports the header type, so conversation rows use the separator layout
        // bound by RecentItemHolder.
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View view = layoutInflater.inflate(R.layout.storage_separator_item, parent, false);
            return new RecentItemHolder(view, onItemClickListener);
        } else if (viewType == ITEM_VIEW_TYPE_CLEAR) {
            View view = layoutInflater.inflate(R.layout.storage_clear_item, parent, false);
            return new ClearItemHolder(view, onItemClickListener);
        } else if (viewType == ITEM_VIEW_TYPE_MESSAGE_TYPE) {
            View view = layoutInflater.inflate(R.layout.storage_message_type_item, parent, false);
            return new MessageTypeHolder(view, onItemClickListener);
        }

        return super.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Binding goes by the item's class, not the holder's; the casts hold only because
        // getItemViewType chose the holder type from the same item.
        StorageItem item = data.get(position);

        // ClearStorageItem rows have no branch because their layout has nothing item-specific to
        // fill in.
        if (item instanceof MessageTypeItem) {
            ((MessageTypeHolder) holder).onBindViewHolder(this, (MessageTypeItem) item);
        } else if (item instanceof RecentItem) {
            ((RecentItemHolder) holder).onBindViewHolder(this, (RecentItem) item);
        }
    }

    @Override
    public int getItemViewType(int position) {

        StorageItem item = data.get(position);
        if (item instanceof RecentItem) {
            return ITEM_VIEW_TYPE_HEADER;
        } else if (item instanceof MessageTypeItem) {
            return ITEM_VIEW_TYPE_MESSAGE_TYPE;
        } else if (item instanceof ClearStorageItem) {
            return ITEM_VIEW_TYPE_CLEAR;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Lets the click listener turn the reported position back into the StorageItem that was
     * tapped.
     */
    @NonNull
    public final StorageItem getItem(int position) {
        return data.get(position);
    }

    public final class RecentItemHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final OnItemClickListener onItemClickListener;

        /**
         * Looked up once per holder and reused across rebinds as the holder is recycled.
         */
        private CircularImageView avatarView;
        private TextView titleView, sizeView;

        public RecentItemHolder(@NonNull View itemView, @Nullable OnItemClickListener onItemClickListener) {
            super(itemView);

            this.onItemClickListener = onItemClickListener;
            this.context = itemView.getContext();

            this.avatarView = (CircularImageView) itemView.findViewById(R.id.avatarView);
            this.titleView = (TextView) itemView.findViewById(R.id.titleView);
            this.sizeView = (TextView) itemView.findViewById(R.id.sizeView);

            // A position of NO_POSITION means the row is being removed or laid out, so the click
            // is dropped instead of reporting a stale index.
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(v, getAdapterPosition());
            });
        }

        /**
         * Every branch below sets the avatar, both texts and both colors, so a recycled holder
         * never shows another conversation's image or a stale loading color.
         */
        public final void onBindViewHolder(@NonNull ChatStorageRecyclerAdapter adapter, @NonNull RecentItem item) {

            Conversation session = item.getConversation();

            ContactManager contactManager = adapter.getContactManager();
            GroupManager groupManager = adapter.getGroupManager();
            EntityEventDispatcher tbEntitiesAsyncLoader = adapter.getTbEntitiesAsyncLoader();
            EntityEventDispatcher.EntityListener tbEntitiesLoaderListener = adapter.getTbEntitiesLoaderListener();

            // Group conversations look up the group by account id and conversation id; others look
            // up the contact in the account's contact map under the conversation id.
            if (session.isGroup()) {
                Group group = groupManager.findGroup(sessionInfo.getTbId(), session.getConversationId());
                if (group != null) {
                    // With an avatar URL the image loader fetches it, showing the placeholder
                    // until it arrives; with none, a letter avatar is drawn at the block avatar
                    // size from the entity's id and name.
                    if (!(TextUtils.isEmpty(group.getAvatarUrl()))) {
                        ServiceLocator.getImageLoader(context)
                                .load(group.getAvatarUrl())
                                .placeholder(adapter.getGroupLogoPlaceholder())
                                .into(avatarView);
                    } else {
                        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.block_avatar_size);
                        // The boolean marks the drawable as a group; the contact branch passes
                        // false.
                        LetterAvatarDrawable letterDrawable = new LetterAvatarDrawable(context, iconSize, group.getTbId(), true, group.getName());
                        avatarView.setImageDrawable(letterDrawable);
                    }
                } else {
                    // The item itself goes to the dispatcher with the listener, so once the group
                    // is resolved the listener can find and refresh this row.
                    avatarView.setImageDrawable(adapter.getGroupLogoPlaceholder());
                    // group not known yet, load it in the background
                    tbEntitiesAsyncLoader.enqueueResolve(item, tbEntitiesLoaderListener, sessionInfo, session.getConversationId(), Entity.EntityType.Group, true);
                }
            } else {
                // The map lookup returns null for a contact not yet known, which takes the resolve
                // branch below.
                Contact contact = contactManager.getContactMap(sessionInfo.getTbId()).get(session.getConversationId());
                if (contact != null) {
                    if (!(TextUtils.isEmpty(contact.getAvatarUrl()))) {
                        ServiceLocator.getImageLoader(context)
                                .load(contact.getAvatarUrl())
                                .placeholder(adapter.getAvatarPlaceholder())
                                .into(avatarView);
                    } else {
                        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.block_avatar_size);
                        LetterAvatarDrawable letterDrawable = new LetterAvatarDrawable(context, iconSize, contact.getTbId(), false, contact.getDisplayName());
                        avatarView.setImageDrawable(letterDrawable);
                    }
                } else {
                    // Same fallback as for groups: show the plain avatar placeholder and queue a
                    // contact resolve for this item.
                    avatarView.setImageDrawable(adapter.getAvatarPlaceholder());
                    // contact not known yet, load it in the background
                    tbEntitiesAsyncLoader.enqueueResolve(item, tbEntitiesLoaderListener, sessionInfo, session.getConversationId(), Entity.EntityType.Contact, true);
                }
            }

            // A negative count means counting has not finished. Zero picks its own string; any
            // other count, e.g. 3, is passed as the text "3" to the plural-free count string.
            if (item.getMessageCount() >= 0) {
                if(item.getMessageCount() == 0)
                    titleView.setText(context.getString(R.string.chat_storage_message_count_zero, Integer.toString(item.getMessageCount())));
                else
                    titleView.setText(context.getString(R.string.chat_storage_message_count, Integer.toString(item.getMessageCount())));
                // Known values use a fixed highlight color, and loading values use the grey text
                // color below.
                titleView.setTextColor(Color.parseColor("#00897B"));
            } else {
                titleView.setText(context.getString(R.string.kLoading));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.grey_text));
            }

            // Zero counts as a known size and is formatted; only a negative size shows the loading
            // text.
            if (item.getSize() >= 0) {
                sizeView.setText(FileUtil.formatFileSize(item.getSize()));
                sizeView.setTextColor(Color.parseColor("#00897B"));
            } else {
                sizeView.setText(context.getString(R.string.kLoading));
                sizeView.setTextColor(ContextCompat.getColor(context, R.color.grey_text));
            }
        }
    }

    /**
     * Binds nothing; the whole row acts as a single action whose click reports its position to the
     * listener.
     */
    public final class ClearItemHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final OnItemClickListener onItemClickListener;

        public ClearItemHolder(@NonNull View itemView, @Nullable OnItemClickListener onItemClickListener) {
            super(itemView);

            this.onItemClickListener = onItemClickListener;
            this.context = itemView.getContext();

            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(v, getAdapterPosition());
            });
        }
    }

    /**
     * Shows one message type with its name, count, size and a selection marker; it answers both
     * clicks and long clicks.
     */
    public final class MessageTypeHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final OnItemClickListener onItemClickListener;
        private TextView displayNameView, descriptionView, messageCountView, sizeView;
        private FrameLayout selectedView;

        public MessageTypeHolder(@NonNull View itemView, @Nullable OnItemClickListener onItemClickListener) {
            super(itemView);

            this.onItemClickListener = onItemClickListener;
            this.context = itemView.getContext();

            this.displayNameView = (TextView) itemView.findViewById(R.id.displayNameView);
            this.descriptionView = (TextView) itemView.findViewById(R.id.descriptionView);
            this.messageCountView = (TextView) itemView.findViewById(R.id.messageCountView);
            this.sizeView = (TextView) itemView.findViewById(R.id.sizeView);
            this.selectedView = (FrameLayout) itemView.findViewById(R.id.selectedView);

            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(v, getAdapterPosition());
            });

            // Returns true even when no listener is set, so the long press is always consumed and
            // never also fires a normal click.
            itemView.setOnLongClickListener(v -> {
                if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemLongClick(v, getAdapterPosition());
                return true;
            });
        }

        /**
         * Unlike conversation rows, no text colors are set here, so these rows keep the layout's
         * colors.
         */
        public final void onBindViewHolder(@NonNull ChatStorageRecyclerAdapter adapter, @NonNull MessageTypeItem item) {

            this.displayNameView.setText(item.getDisplayName());
            // Negative count and size are the not-yet-computed markers, shown as the loading text;
            // zero and above are shown as values.
            if (item.getMessageCount() >= 0) {
                this.messageCountView.setText(Integer.toString(item.getMessageCount()));
            } else {
                this.messageCountView.setText(context.getString(R.string.kLoading));
            }
            if (item.getSize() >= 0) {
                this.sizeView.setText(FileUtil.formatFileSize(item.getSize()));
            } else {
                this.sizeView.setText(context.getString(R.string.kLoading));
            }

            // GONE rather than INVISIBLE, so an unselected row gives up the marker's space.
            this.selectedView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Both callbacks receive the adapter position checked against NO_POSITION, suitable for
     * getItem.
     */
    public interface OnItemClickListener {
        void onItemClick(@NonNull View v, int position);

        /**
         * Only message type rows call this; conversation and clear rows report clicks only.
         */
        void onItemLongClick(@NonNull View v, int position);
    }
}
