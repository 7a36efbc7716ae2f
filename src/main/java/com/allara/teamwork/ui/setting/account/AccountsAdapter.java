package com.allara.teamwork.ui.setting.account;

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

import unnamed.ClassMetadata;
import unnamed.ConnectionProfile;
import unnamed.ConstructorMarker;
import unnamed.ImageSource;
import unnamed.LetterAvatarDrawable;
import unnamed.NonNull;
import unnamed.NullChecks;
import unnamed.Nullable;
import unnamed.ServiceLocator;
import unnamed.User;
import unnamed.UserSessionHolder;
import unnamed.ViewUtils;

@ClassMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0\\\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u000b\n\u0002\b\u0004\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\n\u0018\u00002\b\u0012\u0004\u0012\u00020\u00020\u0001:\u0004./01B#\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u0012\u0006\u0010\u0005\u001a\u00020\u0006\u0012\f\u0010\u0007\u001a\b\u0012\u0004\u0012\u00020\t0\b\u00a2\u0006\u0002\u0010\nJ\b\u0010 \u001a\u00020\fH\u0016J\u0010\u0010!\u001a\u00020\f2\u0006\u0010\"\u001a\u00020\fH\u0016J\u0018\u0010#\u001a\u00020$2\u0006\u0010%\u001a\u00020\u00022\u0006\u0010\"\u001a\u00020\fH\u0016J\u0018\u0010&\u001a\u00020\u00022\u0006\u0010'\u001a\u00020(2\u0006\u0010)\u001a\u00020\fH\u0016J\u0014\u0010*\u001a\u00020$2\f\u0010+\u001a\b\u0012\u0004\u0012\u00020\t0\bJ\u000e\u0010,\u001a\u00020$2\u0006\u0010-\u001a\u00020\u001dR\u000e\u0010\u000b\u001a\u00020\fX\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\r\u001a\u00020\fX\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u000e\u001a\u00020\fX\u0082D\u00a2\u0006\u0002\n\0R\u0011\u0010\u000f\u001a\u00020\u0010\u00a2\u0006\b\n\0\u001a\u0004\b\u0011\u0010\u0012R\u0011\u0010\u0003\u001a\u00020\u0004\u00a2\u0006\b\n\0\u001a\u0004\b\u0013\u0010\u0014R\u001a\u0010\u0015\u001a\u00020\u0016X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0015\u0010\u0017\"\u0004\b\u0018\u0010\u0019R\u0014\u0010\u0007\u001a\b\u0012\u0004\u0012\u00020\t0\bX\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u001a\u001a\u00020\u001bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u0010\u0010\u001c\u001a\u0004\u0018\u00010\u001dX\u0082\u000e\u00a2\u0006\u0002\n\0R\u0011\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b\u001e\u0010\u001f\u00a8\u00062", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter;", "Landroidx/recyclerview/widget/RecyclerView$Adapter;", "Landroidx/recyclerview/widget/RecyclerView$ViewHolder;", "context", "Landroid/content/Context;", "sessionInfo", "Lcom/allara/teamwork/base/session/SessionInfo;", "mData", "Ljava/util/ArrayList;", "Lcom/allara/teamwork/ui/setting/account/AccountsItem;", "(Landroid/content/Context;Lcom/allara/teamwork/base/session/SessionInfo;Ljava/util/ArrayList;)V", "ITEM_TYPE_ACCOUNT_ADD_ITEM", "", "ITEM_TYPE_ACCOUNT_HEADER_ITEM", "ITEM_TYPE_ACCOUNT_LIST_ITEM", "avatarPlaceholder", "Landroid/graphics/drawable/Drawable;", "getAvatarPlaceholder", "()Landroid/graphics/drawable/Drawable;", "getContext", "()Landroid/content/Context;", "isDisplayUsername", "", "()Z", "setDisplayUsername", "(Z)V", "mLayoutInflater", "Landroid/view/LayoutInflater;", "onItemEventListener", "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;", "getSessionInfo", "()Lcom/allara/teamwork/base/session/SessionInfo;", "getItemCount", "getItemViewType", "position", "onBindViewHolder", "", "holder", "onCreateViewHolder", "parent", "Landroid/view/ViewGroup;", "viewType", "setData", "data", "setOnItemEventListener", "listener", "AccountsAddItemViewHolder", "AccountsHeaderItemViewHolder", "AccountsListItemViewHolder", "OnItemEventListener", "Teamwork3.0_acmeProductionRelease"})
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
        NullChecks.checkParameterNotNull(context, "context");
        NullChecks.checkParameterNotNull(sessionInfo, "sessionInfo");
        NullChecks.checkParameterNotNull(mData, "mData");
        this.context = context;
        this.sessionInfo = sessionInfo;
        items = mData;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        NullChecks.checkExpressionNotNull(inflater, "LayoutInflater.from(context)");
        layoutInflater = inflater;
        Drawable drawable = ViewUtils.getDefaultGroupDrawable(context.getResources());
        NullChecks.checkExpressionNotNull(drawable, "UIUtils.getAvatarPlaceholder(context.resources)");
        avatarPlaceholder = drawable;
        itemTypeList = 1;
        itemTypeAdd = 2;
    }

    public final void setOnItemEventListener(@NonNull OnItemEventListener listener) {
        NullChecks.checkParameterNotNull(listener, "listener");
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
        NullChecks.checkParameterNotNull(parent, "parent");
        RecyclerView.ViewHolder viewHolder;
        if ((this.ITEM_TYPE_ACCOUNT_HEADER_ITEM) == viewType) {
            View view = layoutInflater.inflate(2131427622, parent,
                    false);
            NullChecks.checkExpressionNotNull(view, "view");
            viewHolder = new AccountsHeaderItemViewHolder(view);
        } else if (itemTypeList == viewType) {
            View view = layoutInflater.inflate(
                    2131427535, parent, false);
            AccountsListItemViewHolder.ListItemCompanion companion = AccountsListItemViewHolder.Companion;
            NullChecks.checkExpressionNotNull(view, "view");
            OnItemEventListener listener = itemEventListener;
            viewHolder = new AccountsListItemViewHolder(view, listener);
        } else {
            View view = layoutInflater.inflate(
                    2131427536, parent, false);
            AccountsAddItemViewHolder.AddItemCompanion companion = AccountsAddItemViewHolder.Companion;
            NullChecks.checkExpressionNotNull(view, "view");
            OnItemEventListener listener = itemEventListener;
            viewHolder = new AccountsAddItemViewHolder(view, listener);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NullChecks.checkParameterNotNull(holder, "holder");
        Object item = items.get(position);
        NullChecks.checkExpressionNotNull(item, "mData[position]");
        AccountsItem accountsItem = (AccountsItem) item;
        if ((accountsItem instanceof AccountsListItem)) {
            ((AccountsListItemViewHolder) holder).onBindViewHolder(this, (AccountsListItem) accountsItem, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        NullChecks.checkExpressionNotNull(item, "mData[position]");
        AccountsItem accountsItem = (AccountsItem) item;
        return (accountsItem instanceof HeaderItem) ? ITEM_TYPE_ACCOUNT_HEADER_ITEM : (accountsItem instanceof AccountsListItem) ? itemTypeList : itemTypeAdd;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void setData(@NonNull ArrayList<AccountsItem> data) {
        NullChecks.checkParameterNotNull(data, "data");
        items = data;
    }

    @ClassMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0@\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0002\u0018\0 \u00152\u00020\u0001:\u0001\u0015B\u0017\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\b\u0010\u0004\u001a\u0004\u0018\u00010\u0005\u00a2\u0006\u0002\u0010\u0006J\u001e\u0010\r\u001a\u00020\u000e2\u0006\u0010\u000f\u001a\u00020\u00102\u0006\u0010\u0011\u001a\u00020\u00122\u0006\u0010\u0013\u001a\u00020\u0014R\u000e\u0010\u0007\u001a\u00020\bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\t\u001a\u00020\nX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\nX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0010\u0010\u0004\u001a\u0004\u0018\u00010\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\f\u001a\u00020\nX\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0016", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsListItemViewHolder;", "Landroidx/recyclerview/widget/RecyclerView$ViewHolder;", "mainItemView", "Landroid/view/View;", "onItemEventListener", "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;", "(Landroid/view/View;Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;)V", "avatarView", "Lcom/allara/teamwork/ui/view/CircularImageView;", "currentView", "Landroid/widget/TextView;", "displayNameView", "usernameView", "onBindViewHolder", "", "adapter", "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter;", "accountsListItem", "Lcom/allara/teamwork/ui/setting/account/AccountsListItem;", "position", "", "Companion", "Teamwork3.0_acmeProductionRelease"})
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
            NullChecks.checkParameterNotNull(mainItemView, "mainItemView");
            this.mainItemView = mainItemView;
            onItemEventListener = listener;
            View avatar = mainItemView.findViewById(2131230840);
            NullChecks.checkExpressionNotNull(avatar, "mainItemView.findViewById(R.id.avatarView)");
            avatarView = (CircularImageView) avatar;
            View displayName = mainItemView.findViewById(2131231051);
            NullChecks.checkExpressionNotNull(displayName, "mainItemView.findViewById(R.id.displayNameView)");
            displayNameView = (TextView) displayName;
            View username3 = mainItemView.findViewById(2131231800);
            NullChecks.checkExpressionNotNull(username3, "mainItemView.findViewById(R.id.usernameView)");
            usernameView = (TextView) username3;
            View current = mainItemView.findViewById(2131231001);
            NullChecks.checkExpressionNotNull(current, "mainItemView.findViewById(R.id.currentView)");
            currentView = (TextView) current;
            mainItemView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    OnItemEventListener listener = AccountsListItemViewHolder.getOnItemEventListener(AccountsListItemViewHolder.this);
                    if (listener != null) {
                        NullChecks.checkExpressionNotNull(v, "v");
                        listener.onItemEvent(v, AccountsAdapter.AccountsListItemViewHolder.this.f(), AccountsAdapter.AccountsListItemViewHolder.Companion.getClickEventName());
                    }
                }
            });
        }

        public final void onBindViewHolder(@NonNull AccountsAdapter adapter, @NonNull AccountsListItem accountsListItem, int position) {
            NullChecks.checkParameterNotNull(adapter, "adapter");
            NullChecks.checkParameterNotNull(accountsListItem, "accountsListItem");
            Context context = mainItemView.getContext();
            UserSessionHolder account = accountsListItem.getTbAccount();
            NullChecks.checkExpressionNotNull(context, "context");
            int dimensionPixelSize = context.getResources().getDimensionPixelSize(2131099887);
            User user2 = account.getUser();
            NullChecks.checkExpressionNotNull(user2, "account.user");
            CharSequence s;
            if ((s = user2.getAvatarUrl()) != null && (s.length() != 0)) {
                ImageSource imageSource = ServiceLocator.getImageLoader(adapter.getContext());
                user2 = account.getUser();
                NullChecks.checkExpressionNotNull(user2, "account.user");

                imageSource.load(user2.getAvatarUrl()).placeholder(adapter.getAvatarPlaceholder()).override(dimensionPixelSize, dimensionPixelSize).dontAnimate().into((ImageView) avatarView);
            } else {
                CircularImageView avatar = avatarView;
                user2 = account.getUser();
                NullChecks.checkExpressionNotNull(user2, "account.user");
                int tbId = user2.getTbId();
                user2 = account.getUser();
                NullChecks.checkExpressionNotNull(user2, "account.user");
                String name = user2.getDisplayName();
                avatar.setImageDrawable((Drawable) new LetterAvatarDrawable(context, dimensionPixelSize, tbId, false, name));
            }
            TextView hasMention = displayNameView;
            user2 = account.getUser();
            NullChecks.checkExpressionNotNull(user2, "account.user");
            hasMention.setText((CharSequence) user2.getDisplayName());
            user2 = account.getUser();
            NullChecks.checkExpressionNotNull(user2, "account.user");
            if (user2.getTbId() == adapter.getSessionInfo().getTbId()) {
                displayNameView.setTextColor(ContextCompat.getColor(context, 2131034182));
            } else {
                displayNameView.setTextColor(ContextCompat.getColor(context, 2131034232));
            }
            if (adapter.isDisplayUsername()) {
                usernameView.setVisibility(View.VISIBLE);
                TextView username4 = usernameView;
                user2 = account.getUser();
                NullChecks.checkExpressionNotNull(user2, "account.user");
                username4.setText((CharSequence) user2.getUsername());
            } else {
                usernameView.setVisibility(View.GONE);
            }
            boolean isEnabled = position != 0;
            mainItemView.setEnabled(isEnabled);
            currentView.setVisibility(View.GONE);
        }

        @ClassMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0014\u0010\u0003\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsListItemViewHolder$Companion;", "", "()V", "EVENT_ON_ACCOUNT_ITEM_CLICK", "", "getEVENT_ON_ACCOUNT_ITEM_CLICK", "()Ljava/lang/String;", "Teamwork3.0_acmeProductionRelease"})
        public static final class ListItemCompanion {
            private ListItemCompanion() {
            }

            public ListItemCompanion(ConstructorMarker marker) {
                this();
            }

            public final
            @NonNull
            String getClickEventName() {
                return AccountsListItemViewHolder.getClickEventName();
            }
        }
    }

    @ClassMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0\u0012\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004\u00a8\u0006\u0005", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsHeaderItemViewHolder;", "Landroidx/recyclerview/widget/RecyclerView$ViewHolder;", "itemView", "Landroid/view/View;", "(Landroid/view/View;)V", "Teamwork3.0_acmeProductionRelease"})
    public static final class AccountsHeaderItemViewHolder extends RecyclerView.ViewHolder {
        public AccountsHeaderItemViewHolder(@NonNull View itemView) {
            super(itemView);
            NullChecks.checkParameterNotNull(itemView, "itemView");
        }
    }

    @ClassMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0\u0018\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\u0018\0 \u00072\u00020\u0001:\u0001\u0007B\u0017\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\b\u0010\u0004\u001a\u0004\u0018\u00010\u0005\u00a2\u0006\u0002\u0010\u0006R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0010\u0010\u0004\u001a\u0004\u0018\u00010\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\b", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsAddItemViewHolder;", "Landroidx/recyclerview/widget/RecyclerView$ViewHolder;", "mainItemView", "Landroid/view/View;", "onItemEventListener", "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;", "(Landroid/view/View;Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;)V", "Companion", "Teamwork3.0_acmeProductionRelease"})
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
            NullChecks.checkParameterNotNull(mainItemView, "mainItemView");
            this.mainItemView = mainItemView;
            onItemEventListener = listener;
            mainItemView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    OnItemEventListener listener = AccountsAddItemViewHolder.getOnItemEventListener(AccountsAddItemViewHolder.this);
                    if (listener != null) {
                        NullChecks.checkExpressionNotNull(v, "v");
                        listener.onItemEvent(v, AccountsAdapter.AccountsAddItemViewHolder.this.f(), AccountsAdapter.AccountsAddItemViewHolder.Companion.getAddEventName());
                    }
                }
            });
        }

        @ClassMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0014\u0010\u0003\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsAddItemViewHolder$Companion;", "", "()V", "EVENT_ADD_BUTTON_CLICK", "", "getEVENT_ADD_BUTTON_CLICK", "()Ljava/lang/String;", "Teamwork3.0_acmeProductionRelease"})
        public static final class AddItemCompanion {
            private AddItemCompanion() {
            }

            public AddItemCompanion(ConstructorMarker marker) {
                this();
            }

            public final
            @NonNull
            String getAddEventName() {
                return AccountsAddItemViewHolder.getClickEventName();
            }
        }
    }

    @ClassMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0\"\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\0\bf\u0018\u00002\u00020\u0001J \u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u00052\u0006\u0010\u0006\u001a\u00020\u00072\u0006\u0010\b\u001a\u00020\tH&\u00a8\u0006\n", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;", "", "onItemEvent", "", "v", "Landroid/view/View;", "position", "", "event", "", "Teamwork3.0_acmeProductionRelease"})
    public interface OnItemEventListener {
        void onItemEvent(@NonNull View v, int position, @NonNull String event);
    }

}
