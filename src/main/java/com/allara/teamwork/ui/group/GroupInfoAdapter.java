package com.allara.teamwork.ui.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.AvatarBinder;
import unnamed.ChatItem;
import unnamed.ChatItemCompact;
import unnamed.ChatItemPlain;
import unnamed.ChatItemStacked;
import unnamed.ChatItemWide;
import unnamed.ChatItemWithFlags;
import unnamed.ConnectionProfile;
import unnamed.CustomField;
import unnamed.DividerItem;
import unnamed.SpacerItem;
import unnamed.StatefulChatItem;
import unnamed.ToggleItem;
import unnamed.ViewUtils;

/**
 * Rows of the group detail screen, one row per item, chosen by the item's class: message library
 * (ChatItemWide), notification switch (ToggleItem), members header (SpacerItem), add members
 * (ChatItemPlain), manage roles (DividerItem), custom field (StatefulChatItem), member
 * (ChatItemWithFlags), leave group (ChatItemStacked) and delete group (ChatItemCompact).
 * Clicks report the item's index in the list. Members after the first COLLAPSED_MEMBER_COUNT stay
 * folded (drawn with no height) until the "show all" link on the last shown member is tapped.
 */
public class GroupInfoAdapter extends RecyclerView.Adapter<GroupInfoAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position, String tag);
    }

    public static final String TAG_ROW = "row";
    public static final String TAG_SWITCH = "switch";

    private static final int COLLAPSED_MEMBER_COUNT = 10;

    private static final int TYPE_ACTION = 0;
    private static final int TYPE_TOGGLE = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_FIELD = 3;
    private static final int TYPE_MEMBER = 4;

    private final Context context;
    private final LayoutInflater inflater;
    private final ConnectionProfile session;
    private final int mode;
    private final Drawable avatarPlaceholder;
    private ArrayList<ChatItem> items;
    private ItemClickListener listener;

    private int memberCount = -1;
    private boolean showAddButton;
    private boolean switchEnabled;
    private boolean showMore;

    public GroupInfoAdapter(Context context, ConnectionProfile session, ArrayList<ChatItem> items, int mode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.session = session;
        this.items = items;
        this.mode = mode;
        this.avatarPlaceholder = ViewUtils.getDefaultAvatarDrawable(context.getResources());
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public ArrayList<ChatItem> getItems() {
        return items;
    }

    /**
     * Swaps the list without notifying; the caller refreshes.
     */
    public void setItems(ArrayList<ChatItem> items) {
        this.items = items;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        this.switchEnabled = switchEnabled;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = items.get(position);
        if (item instanceof ToggleItem) {
            return TYPE_TOGGLE;
        } else if (item instanceof SpacerItem) {
            return TYPE_HEADER;
        } else if (item instanceof StatefulChatItem) {
            return TYPE_FIELD;
        } else if (item instanceof ChatItemWithFlags) {
            return TYPE_MEMBER;
        }
        return TYPE_ACTION;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case TYPE_TOGGLE:
                layout = R.layout.group_info_toggle_row;
                break;
            case TYPE_HEADER:
                layout = R.layout.group_info_header_row;
                break;
            case TYPE_FIELD:
                layout = R.layout.group_info_field_row;
                break;
            case TYPE_MEMBER:
                layout = R.layout.group_info_member_row;
                break;
            default:
                layout = R.layout.group_info_action_row;
                break;
        }
        return new RowHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ChatItem item = items.get(position);
        holder.setFolded(false);

        if (item instanceof ToggleItem) {
            holder.title.setText(R.string.group_info_notifications);
            holder.toggle.setChecked(((ToggleItem) item).getEnabled());
            holder.toggle.setEnabled(switchEnabled);
            holder.itemView.setEnabled(switchEnabled);
        } else if (item instanceof SpacerItem) {
            holder.title.setText(memberCount >= 0
                    ? context.getString(R.string.group_info_members_count, memberCount)
                    : context.getString(R.string.group_info_members));
        } else if (item instanceof StatefulChatItem) {
            bindField(holder, (StatefulChatItem) item);
        } else if (item instanceof ChatItemWithFlags) {
            bindMember(holder, (ChatItemWithFlags) item, position);
        } else {
            bindAction(holder, item);
        }
    }

    private void bindAction(RowHolder holder, ChatItem item) {
        int iconRes;
        int textRes;
        int colorRes = R.color.group_info_text;
        if (item instanceof ChatItemWide) {
            iconRes = R.drawable.group_info_ic_library;
            textRes = R.string.group_info_message_library;
        } else if (item instanceof ChatItemPlain) {
            iconRes = R.drawable.group_info_ic_add_member;
            textRes = R.string.group_info_add_members;
            colorRes = R.color.group_info_accent;
        } else if (item instanceof DividerItem) {
            iconRes = R.drawable.group_info_ic_roles;
            textRes = R.string.group_info_manage_roles;
        } else if (item instanceof ChatItemStacked) {
            iconRes = R.drawable.group_info_ic_leave;
            textRes = R.string.group_info_leave_group;
            colorRes = R.color.group_info_warning;
        } else if (item instanceof ChatItemCompact) {
            iconRes = R.drawable.group_info_ic_delete;
            textRes = R.string.group_info_delete_group;
            colorRes = R.color.group_info_warning;
        } else {
            iconRes = 0;
            textRes = 0;
        }

        if (iconRes != 0) {
            holder.icon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, iconRes, colorRes));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        holder.title.setText(textRes != 0 ? context.getString(textRes) : "");
        holder.title.setTextColor(ContextCompat.getColor(context, colorRes));
        // The add row follows the manage permission given by the screen.
        if (item instanceof ChatItemPlain && !showAddButton) {
            holder.setFolded(true);
        }
    }

    private void bindField(RowHolder holder, StatefulChatItem item) {
        CustomField field = item.getState();
        // Only the first row of each field type shows the type icon.
        if (item.getFlagTwo()) {
            holder.icon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context,
                    fieldIcon(field.getType()), R.color.group_info_icon));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        holder.title.setText(field.getName());
        if (!TextUtils.isEmpty(field.getValue())) {
            holder.detail.setText(field.getValue());
            holder.detail.setTextColor(ContextCompat.getColor(context, R.color.group_info_text));
        } else {
            holder.detail.setText(R.string.group_info_field_empty);
            holder.detail.setTextColor(ContextCompat.getColor(context, R.color.group_info_hint));
        }
        // Editable rows (flagOne) carry an edit mark in edit mode.
        if (holder.action != null) {
            holder.action.setVisibility(mode == 1 && item.getFlagOne() ? View.VISIBLE : View.GONE);
        }
    }

    private static int fieldIcon(String type) {
        if (CustomField.TYPE_PHONE.equals(type)) {
            return R.drawable.group_info_ic_phone;
        } else if (CustomField.TYPE_EMAIL.equals(type)) {
            return R.drawable.group_info_ic_email;
        } else if (CustomField.TYPE_ADDRESS.equals(type)) {
            return R.drawable.group_info_ic_address;
        }
        return R.drawable.group_info_ic_info;
    }

    private void bindMember(RowHolder holder, ChatItemWithFlags item, int position) {
        int memberIndex = memberIndex(position);
        if (!showMore && memberIndex >= COLLAPSED_MEMBER_COUNT) {
            holder.setFolded(true);
            return;
        }

        int size = context.getResources().getDimensionPixelSize(R.dimen.list_avatar_size);
        AvatarBinder.Companion.bindAvatar(item.getDetails(), context, holder.avatar, avatarPlaceholder, size);
        holder.title.setText(item.getDetails().getDisplayName());
        // flagTwo marks a group admin.
        holder.detail.setVisibility(item.getFlagTwo() ? View.VISIBLE : View.GONE);
        holder.detail.setText(R.string.group_info_admin);

        int total = countMembers();
        boolean lastShown = !showMore && memberIndex == COLLAPSED_MEMBER_COUNT - 1 && total > COLLAPSED_MEMBER_COUNT;
        if (lastShown) {
            holder.more.setText(context.getString(R.string.group_info_show_all_members, total));
            holder.more.setVisibility(View.VISIBLE);
        } else {
            holder.more.setVisibility(View.GONE);
        }
    }

    private int memberIndex(int position) {
        int index = 0;
        for (int i = 0; i < position; i++) {
            if (items.get(i) instanceof ChatItemWithFlags) {
                index++;
            }
        }
        return index;
    }

    private int countMembers() {
        int count = 0;
        for (ChatItem item : items) {
            if (item instanceof ChatItemWithFlags) {
                count++;
            }
        }
        return count;
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final ImageView avatar;
        final TextView title;
        final TextView detail;
        final TextView more;
        final View action;
        final SwitchCompat toggle;
        private final ViewGroup.LayoutParams shownParams;

        RowHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.group_info_icon);
            avatar = (ImageView) itemView.findViewById(R.id.group_info_avatar);
            title = (TextView) itemView.findViewById(R.id.group_info_title);
            detail = (TextView) itemView.findViewById(R.id.group_info_detail);
            more = (TextView) itemView.findViewById(R.id.group_info_more);
            action = itemView.findViewById(R.id.group_info_action);
            toggle = (SwitchCompat) itemView.findViewById(R.id.group_info_switch);
            shownParams = new RecyclerView.LayoutParams(itemView.getLayoutParams());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchClick(v, TAG_ROW);
                }
            });
            if (toggle != null) {
                // The switch only shows the state; a tap goes through the row so the screen can
                // send the change and update the item.
                toggle.setClickable(false);
            }
            if (more != null) {
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setShowMore(true);
                        notifyItemRangeChanged(0, getItemCount());
                    }
                });
            }
        }

        private void dispatchClick(View v, String tag) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position, tag);
            }
        }

        void setFolded(boolean folded) {
            if (folded) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(shownParams.width, 0);
                itemView.setLayoutParams(params);
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setLayoutParams(new RecyclerView.LayoutParams((RecyclerView.LayoutParams) shownParams));
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }
}
