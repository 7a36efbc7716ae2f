package com.allara.teamwork.ui.setting.account;

import com.allara.teamwork.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;

import unnamed.ConnectionProfile;
import kotlin.jvm.internal.DefaultConstructorMarker;
import com.squareup.picasso.Picasso;
import unnamed.LetterAvatarDrawable;
import androidx.annotation.NonNull;
import kotlin.jvm.internal.Intrinsics;
import androidx.annotation.Nullable;
import unnamed.ServiceLocator;
import unnamed.User;
import unnamed.UserSessionHolder;
import unnamed.ViewUtils;

public final class AccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    private final Context context;
    // never assigned, so the header view type is 0
    private int ITEM_TYPE_ACCOUNT_HEADER_ITEM;
    @NonNull
    private final ConnectionProfile sessionInfo;
    @NonNull
    private final Drawable avatarPlaceholder;
    private ArrayList<AccountsItem> items;
    private final LayoutInflater layoutInflater;
    private boolean displayUsername;
    private final int itemTypeList;
    private final int itemTypeAdd;
    private OnItemEventListener itemEventListener;

    @NonNull
    public final Context getContext() {
        return this.context;
    }

    @NonNull
    public final ConnectionProfile getSessionInfo() {
        return this.sessionInfo;
    }

    public AccountsAdapter(@NonNull Context context, @NonNull ConnectionProfile sessionInfo, @NonNull ArrayList<AccountsItem> mData) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(sessionInfo, "sessionInfo");
        Intrinsics.checkParameterIsNotNull(mData, "mData");
        this.context = context;
        this.sessionInfo = sessionInfo;
        items = mData;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        Intrinsics.checkExpressionValueIsNotNull(inflater, "LayoutInflater.from(context)");
        layoutInflater = inflater;
        Drawable drawable = ViewUtils.getDefaultGroupDrawable(context.getResources());
        Intrinsics.checkExpressionValueIsNotNull(drawable, "UIUtils.getAvatarPlaceholder(context.resources)");
        avatarPlaceholder = drawable;
        itemTypeList = 1;
        itemTypeAdd = 2;
    }

    public final void setOnItemEventListener(@NonNull OnItemEventListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        itemEventListener = listener;
    }

    @NonNull
    public final Drawable getAvatarPlaceholder() {
        return avatarPlaceholder;
    }

    public final void setDisplayUsername(boolean displayUsername) {
        this.displayUsername = displayUsername;
    }

    public final boolean isDisplayUsername() {
        return displayUsername;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        RecyclerView.ViewHolder viewHolder;
        if ((this.ITEM_TYPE_ACCOUNT_HEADER_ITEM) == viewType) {
            View view = layoutInflater.inflate(R.layout.holder_account_header, parent,
                    false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            viewHolder = new AccountsHeaderItemViewHolder(view);
        } else if (itemTypeList == viewType) {
            View view = layoutInflater.inflate(
                    R.layout.holder_account, parent, false);
            AccountsListItemViewHolder.ListItemCompanion companion = AccountsListItemViewHolder.Companion;
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            OnItemEventListener listener = itemEventListener;
            viewHolder = new AccountsListItemViewHolder(view, listener);
        } else {
            View view = layoutInflater.inflate(
                    R.layout.holder_account_add, parent, false);
            AccountsAddItemViewHolder.AddItemCompanion companion = AccountsAddItemViewHolder.Companion;
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            OnItemEventListener listener = itemEventListener;
            viewHolder = new AccountsAddItemViewHolder(view, listener);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Object item = items.get(position);
        Intrinsics.checkExpressionValueIsNotNull(item, "mData[position]");
        AccountsItem accountsItem = (AccountsItem) item;
        if ((accountsItem instanceof AccountsListItem)) {
            ((AccountsListItemViewHolder) holder).onBindViewHolder(this, (AccountsListItem) accountsItem, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        Intrinsics.checkExpressionValueIsNotNull(item, "mData[position]");
        AccountsItem accountsItem = (AccountsItem) item;
        return (accountsItem instanceof HeaderItem) ? ITEM_TYPE_ACCOUNT_HEADER_ITEM : (accountsItem instanceof AccountsListItem) ? itemTypeList : itemTypeAdd;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void setData(@NonNull ArrayList<AccountsItem> data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        items = data;
    }

    public static final class AccountsListItemViewHolder extends RecyclerView.ViewHolder {
        public static final ListItemCompanion Companion = new ListItemCompanion(null);
        private static
        @NonNull
        String clickEventName = "EVENT_ON_ACCOUNT_ITEM_CLICK";
        private final CircularImageView avatarView;
        private final TextView displayNameView;
        private final TextView usernameView;
        private final View mainItemView;
        private final TextView currentView;

        private final OnItemEventListener onItemEventListener;

        static public String getClickEventName() {
            return clickEventName;
        }

        public static final OnItemEventListener getOnItemEventListener(AccountsListItemViewHolder holder) {
            return holder.onItemEventListener;
        }

        public AccountsListItemViewHolder(@NonNull View mainItemView, @Nullable OnItemEventListener listener) {
            super(mainItemView);
            Intrinsics.checkParameterIsNotNull(mainItemView, "mainItemView");
            this.mainItemView = mainItemView;
            onItemEventListener = listener;
            View avatar = mainItemView.findViewById(R.id.avatarView);
            Intrinsics.checkExpressionValueIsNotNull(avatar, "mainItemView.findViewById(R.id.avatarView)");
            avatarView = (CircularImageView) avatar;
            View displayName = mainItemView.findViewById(R.id.displayNameView);
            Intrinsics.checkExpressionValueIsNotNull(displayName, "mainItemView.findViewById(R.id.displayNameView)");
            displayNameView = (TextView) displayName;
            View username3 = mainItemView.findViewById(R.id.usernameView);
            Intrinsics.checkExpressionValueIsNotNull(username3, "mainItemView.findViewById(R.id.usernameView)");
            usernameView = (TextView) username3;
            View current = mainItemView.findViewById(R.id.currentView);
            Intrinsics.checkExpressionValueIsNotNull(current, "mainItemView.findViewById(R.id.currentView)");
            currentView = (TextView) current;
            mainItemView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    OnItemEventListener listener = AccountsListItemViewHolder.getOnItemEventListener(AccountsListItemViewHolder.this);
                    if (listener != null) {
                        Intrinsics.checkExpressionValueIsNotNull(v, "v");
                        listener.onItemEvent(v, AccountsAdapter.AccountsListItemViewHolder.this.getAdapterPosition(), AccountsAdapter.AccountsListItemViewHolder.Companion.getClickEventName());
                    }
                }
            });
        }

        public final void onBindViewHolder(@NonNull AccountsAdapter adapter, @NonNull AccountsListItem accountsListItem, int position) {
            Intrinsics.checkParameterIsNotNull(adapter, "adapter");
            Intrinsics.checkParameterIsNotNull(accountsListItem, "accountsListItem");
            Context context = mainItemView.getContext();
            UserSessionHolder account = accountsListItem.getTbAccount();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.block_avatar_size);
            User user2 = account.getUser();
            Intrinsics.checkExpressionValueIsNotNull(user2, "account.user");
            CharSequence s;
            if ((s = user2.getAvatarUrl()) != null && (s.length() != 0)) {
                Picasso imageSource = ServiceLocator.getImageLoader(adapter.getContext());
                user2 = account.getUser();
                Intrinsics.checkExpressionValueIsNotNull(user2, "account.user");

                imageSource.load(user2.getAvatarUrl()).placeholder(adapter.getAvatarPlaceholder()).resize(dimensionPixelSize, dimensionPixelSize).noFade().into((ImageView) avatarView);
            } else {
                CircularImageView avatar = avatarView;
                user2 = account.getUser();
                Intrinsics.checkExpressionValueIsNotNull(user2, "account.user");
                int tbId = user2.getTbId();
                user2 = account.getUser();
                Intrinsics.checkExpressionValueIsNotNull(user2, "account.user");
                String name = user2.getDisplayName();
                avatar.setImageDrawable((Drawable) new LetterAvatarDrawable(context, dimensionPixelSize, tbId, false, name));
            }
            TextView hasMention = displayNameView;
            user2 = account.getUser();
            Intrinsics.checkExpressionValueIsNotNull(user2, "account.user");
            hasMention.setText((CharSequence) user2.getDisplayName());
            user2 = account.getUser();
            Intrinsics.checkExpressionValueIsNotNull(user2, "account.user");
            if (user2.getTbId() == adapter.getSessionInfo().getTbId()) {
                displayNameView.setTextColor(ContextCompat.getColor(context, R.color.brand_primary));
            } else {
                displayNameView.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            }
            if (adapter.isDisplayUsername()) {
                usernameView.setVisibility(View.VISIBLE);
                TextView username4 = usernameView;
                user2 = account.getUser();
                Intrinsics.checkExpressionValueIsNotNull(user2, "account.user");
                username4.setText((CharSequence) user2.getUsername());
            } else {
                usernameView.setVisibility(View.GONE);
            }
            boolean isEnabled = position != 0;
            mainItemView.setEnabled(isEnabled);
            currentView.setVisibility(View.GONE);
        }

        public static final class ListItemCompanion {
            private ListItemCompanion() {
            }

            public ListItemCompanion(DefaultConstructorMarker marker) {
                this();
            }

            public final
            @NonNull
            String getClickEventName() {
                return AccountsListItemViewHolder.getClickEventName();
            }
        }
    }

    public static final class AccountsHeaderItemViewHolder extends RecyclerView.ViewHolder {
        public AccountsHeaderItemViewHolder(@NonNull View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }

    public static final class AccountsAddItemViewHolder extends RecyclerView.ViewHolder {
        public static final AddItemCompanion Companion = new AddItemCompanion(null);
        private final View mainItemView;
        static private
        @NonNull
        String clickEventName = "EVENT_ADD_BUTTON_CLICK";

        private final OnItemEventListener onItemEventListener;

        static public String getClickEventName() {
            return clickEventName;
        }

        public static final OnItemEventListener getOnItemEventListener(AccountsAddItemViewHolder holder) {
            return holder.onItemEventListener;
        }

        public AccountsAddItemViewHolder(@NonNull View mainItemView, @Nullable OnItemEventListener listener) {
            super(mainItemView);
            Intrinsics.checkParameterIsNotNull(mainItemView, "mainItemView");
            this.mainItemView = mainItemView;
            onItemEventListener = listener;
            mainItemView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    OnItemEventListener listener = AccountsAddItemViewHolder.getOnItemEventListener(AccountsAddItemViewHolder.this);
                    if (listener != null) {
                        Intrinsics.checkExpressionValueIsNotNull(v, "v");
                        listener.onItemEvent(v, AccountsAdapter.AccountsAddItemViewHolder.this.getAdapterPosition(), AccountsAdapter.AccountsAddItemViewHolder.Companion.getAddEventName());
                    }
                }
            });
        }

        public static final class AddItemCompanion {
            private AddItemCompanion() {
            }

            public AddItemCompanion(DefaultConstructorMarker marker) {
                this();
            }

            public final
            @NonNull
            String getAddEventName() {
                return AccountsAddItemViewHolder.getClickEventName();
            }
        }
    }

    public interface OnItemEventListener {
        void onItemEvent(@NonNull View v, int position, @NonNull String event);
    }

}
