/*
 * Displays a group's members, each with an avatar, display name and permission role, plus a
 * batch-edit row, in a RecyclerView. The adapter owns the item list and a map from permission
 * value to role; each member holder reads that map and the shared avatar placeholder through the
 * adapter passed to its bind call. The view type chosen for a position decides which layout is
 * inflated and which holder class is built, and binding then casts that holder by the item's
 * class. Click handling is fixed when a holder is created, so the listener must be set before
 * holders exist.
 */
package com.allara.teamwork.ui.group;

import com.allara.teamwork.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Contact;
import unnamed.PermissionRole;
import unnamed.ChatItem;
import unnamed.GroupBatchEditItem;
import unnamed.GroupMemberRoleItem;
import unnamed.DividerItem;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public final class UpdateMemberRoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int ITEM_VIEW_TYPE_GROUP_MEMBER = 0;
    private final int ITEM_VIEW_TYPE_MEMBER_BATCH_EDIT = 1;
    private ArrayList<ChatItem> mData;
    /**
     * Keyed by the value each member item returns from getPermission; a member whose value has no
     * entry gets blank role text.
     */
    private HashMap<Integer, PermissionRole> mPermissionRoleMapping;
    @org.jetbrains.annotations.NotNull()
    private final Context context;
    private final LayoutInflater mLayoutInflater;
    /**
     * Built once in the constructor and handed to the image loader by every member holder.
     */
    private final Drawable avatarPlaceholder;
    private OnItemClickListener onItemClickListener;

    /**
     * Each holder stores the listener it was given at creation, so calling this after holders are
     * built leaves those holders with the earlier listener, or with none.
     */
    public final void setOnItemClickListener(@org.jetbrains.annotations.NotNull()
    OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public RecyclerView.ViewHolder onCreateViewHolder(@org.jetbrains.annotations.NotNull()
    ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 inflates the member-role layout and type 1 the batch-edit layout; any other type
        // is handed to the base adapter.
        if (viewType == ITEM_VIEW_TYPE_GROUP_MEMBER) {
            View view = mLayoutInflater.inflate(R.layout.holder_group_member_role, parent, false);
            holder = new GroupMemberRecyclerViewHolder(view, onItemClickListener);
        } else if (viewType == ITEM_VIEW_TYPE_MEMBER_BATCH_EDIT) {
            View view = mLayoutInflater.inflate(R.layout.holder_group_member_batch_edit, parent, false);
            holder = new BatchEditRecyclerViewHolder(view, onItemClickListener);
        } else {
            holder = super.createViewHolder(parent, viewType);
        }
        return holder;
    }

    @java.lang.Override()
    public void onBindViewHolder(@org.jetbrains.annotations.NotNull()
    RecyclerView.ViewHolder holder, int position) {
        // Binding goes by the item's class, not the view type, and casts the holder to match;
        // items of any other class are left unbound.
        ChatItem item = mData.get(position);
        if (item instanceof GroupMemberRoleItem) {
            ((GroupMemberRecyclerViewHolder) holder).onBindViewHolder(this, (GroupMemberRoleItem) item);
        } else if (item instanceof GroupBatchEditItem) {
            ((BatchEditRecyclerViewHolder) holder).onBindViewHolder(this, (GroupBatchEditItem) item);
        }
    }

    @java.lang.Override()
    public int getItemViewType(int position) {
        ChatItem item = mData.get(position);
        // DividerItem maps to type 0 and GroupBatchEditItem to type 1; every other item takes the
        // base adapter's value.
        return item instanceof DividerItem ? ITEM_VIEW_TYPE_GROUP_MEMBER
                : item instanceof GroupBatchEditItem ? ITEM_VIEW_TYPE_MEMBER_BATCH_EDIT
                : super.getItemViewType(position);
    }

    @java.lang.Override()
    public int getItemCount() {
        return mData.size();
    }

    @org.jetbrains.annotations.NotNull()
    public final ChatItem getItem(int position) {
        return mData.get(position);
    }

    @org.jetbrains.annotations.NotNull()
    public final java.util.ArrayList<ChatItem> getData() {
        return mData;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show through this
     * adapter.
     */
    public final void setData(@org.jetbrains.annotations.NotNull()
    java.util.ArrayList<ChatItem> data) {
        mData = data;
    }

    public final void setPermissionRoleMapping(@org.jetbrains.annotations.NotNull()
    java.util.HashMap<java.lang.Integer, PermissionRole> permissionRoleMapping) {
        mPermissionRoleMapping = permissionRoleMapping;
    }

    public UpdateMemberRoleAdapter(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    java.util.ArrayList<ChatItem> mData, @org.jetbrains.annotations.NotNull()
    java.util.HashMap<java.lang.Integer, PermissionRole> mPermissionRoleMapping) {
        super();
        this.context = context;
        this.mData = mData;
        this.mPermissionRoleMapping = mPermissionRoleMapping;
        this.mLayoutInflater = LayoutInflater.from(context);
        // The placeholder comes from the context's resources, so it is fixed for the adapter's
        // lifetime.
        this.avatarPlaceholder = ViewUtils.getDefaultAvatarDrawable(context.getResources());
    }

    @org.jetbrains.annotations.NotNull()
    public final android.content.Context getContext() {
        return context;
    }

    public static abstract interface OnItemClickListener {

        public abstract void onItemClick(@org.jetbrains.annotations.NotNull()
        android.view.View view, int position);
    }

    public static final class GroupMemberRecyclerViewHolder extends RecyclerView.ViewHolder {
        private final CircularImageView avatarView;
        private final TextView displayNameView;
        private final TextView memberRoleView;
        private final Context context;
        private final OnItemClickListener onItemClickListener;

        public final void onBindViewHolder(@org.jetbrains.annotations.NotNull()
        UpdateMemberRoleAdapter adapter, @org.jetbrains.annotations.NotNull()
        GroupMemberRoleItem item) {
            Contact contact = item.getContact();
            // One size serves as both width and height, so remote images are resized to a square
            // and the letter avatar is drawn at the same side length.
            int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.member_role_avatar_size);
            CharSequence avatarUrl = contact.getAvatarUrl();
            // A null URL and an empty URL both fall through to the initials drawable.
            if (avatarUrl != null && avatarUrl.length() != 0) {
                ServiceLocator.getImageLoader(context).load(contact.getAvatarUrl()).placeholder(adapter.avatarPlaceholder)
                        .resize(dimensionPixelSize, dimensionPixelSize).into(avatarView);
            } else {
                // no avatar image: draw the contact's initials instead
                avatarView.setImageDrawable(new LetterAvatarDrawable(context, dimensionPixelSize, contact.getTbId(), false,
                        contact.getDisplayName()));
            }
            displayNameView.setText(contact.getDisplayName());
            // The lookup is repeated on every bind, so a new mapping set on the adapter takes
            // effect as rows are bound again.
            PermissionRole role = adapter.mPermissionRoleMapping.get(item.getPermission());
            memberRoleView.setText(role != null ? role.getName() : null);
            // Colour and size are set on each bind, so a recycled row always shows the same role
            // styling.
            memberRoleView.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            // The single-argument setTextSize takes scaled pixels, so this is 14sp.
            memberRoleView.setTextSize(14.0F);
        }

        public GroupMemberRecyclerViewHolder(@org.jetbrains.annotations.NotNull()
        final android.view.View itemView, @org.jetbrains.annotations.Nullable()
        OnItemClickListener onItemClickListener) {
            super(itemView);
            this.onItemClickListener = onItemClickListener;
            // Taken from the inflated row so resources and the image loader use the row's own
            // context.
            this.context = itemView.getContext();
            this.avatarView = (CircularImageView) itemView.findViewById(R.id.memberAvatarView);
            this.displayNameView = (TextView) itemView.findViewById(R.id.memberDisplayNameView);
            this.memberRoleView = (TextView) itemView.findViewById(R.id.memberRoleView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    OnItemClickListener listener = GroupMemberRecyclerViewHolder.this.onItemClickListener;
                    if (listener != null) {
                        // The position is read when the click happens rather than when the row was
                        // bound, so it follows moves since then; it can be
                        // RecyclerView.NO_POSITION (-1) while the row is being removed, so
                        // listeners should check it before indexing the data.
                        listener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
        }
    }

    public static final class BatchEditRecyclerViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final OnItemClickListener onItemClickListener;

        public final void onBindViewHolder(@org.jetbrains.annotations.NotNull()
        UpdateMemberRoleAdapter adapter, @org.jetbrains.annotations.NotNull()
        GroupBatchEditItem item) {
        }

        public BatchEditRecyclerViewHolder(@org.jetbrains.annotations.NotNull()
        final android.view.View itemView, @org.jetbrains.annotations.Nullable()
        OnItemClickListener onItemClickListener) {
            super(itemView);
            this.onItemClickListener = onItemClickListener;
            this.context = itemView.getContext();
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    OnItemClickListener listener = BatchEditRecyclerViewHolder.this.onItemClickListener;
                    if (listener != null) {
                        // Same contract as member rows: the listener gets the row view and its
                        // current adapter position, and no call is made when no listener was
                        // present at creation.
                        listener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
        }
    }
}
