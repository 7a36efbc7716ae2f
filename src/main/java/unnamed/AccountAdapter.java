/*
 * Shows a scrolling list of accounts in a RecyclerView, mixing a header row, one row per account,
 * a manage row and an add row. getItemViewType maps each entry of the accounts list to a view type
 * by its runtime class, onCreateViewHolder inflates the matching layout and holder, and only
 * account rows are filled in by onBindViewHolder. Clicks on account, manage and add rows all go to
 * one OnItemEventListener, with the row's adapter position and an event string naming the row
 * kind. The adapter's current account and edit mode flag shape how each account row is drawn.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.ui.setting.account.AccountsItem;
import com.allara.teamwork.ui.setting.account.AccountsListItem;
import com.allara.teamwork.ui.setting.account.HeaderItem;
import com.allara.teamwork.ui.setting.account.ManageItem;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; TYPE_ADD is
     * also the fallback for any entry that is not a header, account or manage item.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ACCOUNT = 1;
    private static final int TYPE_ADD = 2;
    private static final int TYPE_MANAGE = 3;

    private Context context;
    private LayoutInflater inflater;
    private ConnectionProfile currentAccount;
    private ArrayList<AccountsItem> accounts;
    private Drawable defaultAvatar;
    private OnItemEventListener listener;
    private boolean editMode;

    public AccountAdapter(Context context, ConnectionProfile currentAccount, ArrayList<AccountsItem> accounts) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.currentAccount = currentAccount;
        this.accounts = accounts;
        // Built once and reused as the placeholder for every remote avatar load, so rows share one
        // drawable instead of creating one per bind.
        defaultAvatar = ViewUtils.getDefaultGroupDrawable(context.getResources());
    }

    /**
     * Only holders created after this call receive the new listener, because each holder keeps the
     * one passed to its constructor; set it before the list is first laid out.
     */
    public void setOnItemEventListener(OnItemEventListener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public Drawable getDefaultAvatar() {
        return defaultAvatar;
    }

    /**
     * Compared by id in AccountViewHolder.bind to pick the highlighted row.
     */
    public ConnectionProfile getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Replaces the list that getItemCount, getItemViewType and onBindViewHolder read; nothing is
     * notified here, so the caller must tell the RecyclerView to refresh.
     */
    public void setAccounts(ArrayList<AccountsItem> accounts) {
        this.accounts = accounts;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Read by AccountViewHolder.bind to show or hide the username subtitle; rows already on screen
     * keep their old state until they are bound again.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.account_list_header, parent, false);
            return new HeaderViewHolder(view);
        }

        if (viewType == TYPE_ACCOUNT) {
            View view = inflater.inflate(R.layout.account_list_item, parent, false);
            return new AccountViewHolder(view, listener);
        }

        if (viewType == TYPE_MANAGE) {
            View view = inflater.inflate(R.layout.account_list_manage, parent, false);
            return new ManageViewHolder(view, listener);
        }

        View view = inflater.inflate(R.layout.account_list_add, parent, false);
        return new AddViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on getItemViewType having returned TYPE_ACCOUNT for this same entry,
        // which made onCreateViewHolder build an AccountViewHolder; header, manage and add rows
        // have fixed content and are not bound.
        AccountsItem item = accounts.get(position);
        if (item instanceof AccountsListItem) {
            ((AccountViewHolder) holder).bind(this, (AccountsListItem) item, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The order of checks decides the type: HeaderItem is tested first, then AccountsListItem,
        // then ManageItem; an entry of any other class, or null, yields TYPE_ADD.
        AccountsItem item = accounts.get(position);
        if (item instanceof HeaderItem) {
            return TYPE_HEADER;
        }

        if (item instanceof AccountsListItem) {
            return TYPE_ACCOUNT;
        }

        if (item instanceof ManageItem) {
            return TYPE_MANAGE;
        }

        return TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public interface OnItemEventListener {
        void onItemEvent(View childView, int position, String event);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up its child views once in the constructor so that bind only has to set their content.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        /**
         * Event string passed to the listener when an account row is tapped; manage and add rows
         * send their own strings, so one listener can tell the three apart.
         */
        public static final String ACCOUNT_EVENT = "EVENT_ON_ACCOUNT_ITEM_CLICK";
        private View itemView;
        private CircularImageView avatar;
        private TextView nameView;
        private TextView subtitleView;
        private TextView badgeView;
        private OnItemEventListener listener;

        public AccountViewHolder(View itemView, OnItemEventListener listener) {
            super(itemView);
            this.listener = listener;
            this.itemView = itemView;
            this.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (AccountViewHolder.this.listener != null) {
                        // The position is read at click time rather than captured at bind time, so
                        // it follows moves; it is RecyclerView.NO_POSITION (-1) when the row has
                        // no current position, and is passed on unchanged.
                        AccountViewHolder.this.listener.onItemEvent(v, getAdapterPosition(), ACCOUNT_EVENT);
                    }
                }
            });

            avatar = (CircularImageView) itemView.findViewById(R.id.avatar);
            nameView = (TextView) itemView.findViewById(R.id.user_name);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            badgeView = (TextView) itemView.findViewById(R.id.badge);
        }

        public void bind(AccountAdapter adapter, AccountsListItem item, int position) {
            Context context = itemView.getContext();
            UserSessionHolder account = item.getTbAccount();

            // Square avatar size in pixels, used both to resize a loaded image and to size the
            // letter avatar.
            final int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.list_avatar_size);
            // A non-empty avatar URL is loaded asynchronously with the shared placeholder and
            // centre-cropped; an empty or null URL falls back to a drawable built from the user id
            // and display name.
            if (!TextUtils.isEmpty(account.getUser().getAvatarUrl())) {
                ServiceLocator.getImageLoader(adapter.getContext())
                        .load(account.getUser().getAvatarUrl())
                        .placeholder(adapter.getDefaultAvatar())
                        .resize(avatarSize, avatarSize)
                        .centerCrop()
                        .into(avatar);
            } else {
                LetterAvatarDrawable drawable = new LetterAvatarDrawable(context, avatarSize, account.getUser().getTbId(), false, account.getUser().getDisplayName());
                avatar.setImageDrawable(drawable);
            }

            nameView.setText(account.getUser().getDisplayName());
            // The current account's name gets a highlight color; both branches set a color because
            // a recycled row would otherwise keep the color of the row it last showed.
            if (adapter.getCurrentAccount().getTbId() == account.getUser().getTbId()) {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.blue_dark_blue));
            } else {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
            }

            // Username subtitle is visible only in edit mode, and hidden again otherwise so
            // recycled rows do not keep it.
            if (adapter.isEditMode()) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(account.getUser().getUsername());
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            // The badge is always hidden for account rows.
            badgeView.setVisibility(View.GONE);
        }
    }

    public static class ManageViewHolder extends RecyclerView.ViewHolder {
        public static final String MANAGE_EVENT = "EVENT_MANAGE_BUTTON_CLICK";
        private View itemView;
        private ImageView icon;
        private OnItemEventListener listener;

        public ManageViewHolder(View itemView, OnItemEventListener listener) {
            super(itemView);
            this.listener = listener;
            this.itemView = itemView;
            this.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ManageViewHolder.this.listener != null) {
                        ManageViewHolder.this.listener.onItemEvent(v, getAdapterPosition(), MANAGE_EVENT);
                    }
                }
            });

            icon = (ImageView) itemView.findViewById(R.id.manage_icon);

            // Tinted once when the holder is created, since manage rows are never rebound.
            icon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.gray_icon));
        }
    }

    public static class AddViewHolder extends RecyclerView.ViewHolder {
        public static final String ADD_EVENT = "EVENT_ADD_BUTTON_CLICK";
        private View itemView;
        private ImageView icon;
        private OnItemEventListener listener;

        public AddViewHolder(View itemView, OnItemEventListener listener) {
            super(itemView);
            this.listener = listener;
            this.itemView = itemView;
            this.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (AddViewHolder.this.listener != null) {
                        AddViewHolder.this.listener.onItemEvent(v, getAdapterPosition(), ADD_EVENT);
                    }
                }
            });

            icon = (ImageView) itemView.findViewById(R.id.add_icon);

            // Tinted once here for the same reason as the manage icon: add rows are never rebound.
            icon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.gray_icon));
        }
    }
}
