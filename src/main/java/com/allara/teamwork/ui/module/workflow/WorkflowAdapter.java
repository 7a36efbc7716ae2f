/*
 * Binds the ListItem rows shared with the workflow fragments to a RecyclerView, using two row
 * kinds: task rows shown by TaskViewHolder and a plain footer row. getItemViewType maps each item
 * to 0 or 1, and onCreateViewHolder inflates the matching layout. The fragments change the list
 * themselves and then call the notify methods.
 */
package com.allara.teamwork.ui.module.workflow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import unnamed.ConnectionProfile;
import unnamed.ContactManager;
import unnamed.FooterListItem;
import unnamed.ListItem;
import unnamed.OnItemClickListener;
import unnamed.PlainViewHolder;
import unnamed.TaskListItem;
import unnamed.TaskViewHolder;
import unnamed.ViewUtils;

import com.allara.teamwork.R;

public class WorkflowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ConnectionProfile account;
    private OnItemClickListener clickListener;
    private Context context;
    private Drawable defaultDrawable;
    private LayoutInflater inflater;
    private ArrayList<ListItem> items;
    private ContactManager settings;
    /**
     * These match the literal values 0 and 1 used in getItemViewType and onCreateViewHolder.
     */
    public final int TYPE_FOOTER = 1;
    public final int TYPE_ITEM = 0;

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy, so the caller's later changes appear in the
     * count and in binding once the caller notifies.
     */
    public WorkflowAdapter(Context context, ArrayList<ListItem> items, ConnectionProfile account, ContactManager settings) {
        this.context = context;
        // Gets the inflater through the layout inflater system service name.
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.items = items;
        this.account = account;
        this.settings = settings;
        defaultDrawable = ViewUtils.getDefaultGroupDrawable(context.getResources());
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Only replaces the reference and sends no change notification, so callers must notify
     * afterwards.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    public ConnectionProfile getAccount() {
        return account;
    }

    public ContactManager getSettings() {
        return settings;
    }

    public Drawable getDefaultDrawable() {
        return defaultDrawable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                // The click listener is handed to each task holder when it is created, so a
                // listener set later reaches only holders created after it.
                return new TaskViewHolder(inflater.inflate(R.layout.workflow_list_item, parent, false), clickListener);
            case 1:
                return new PlainViewHolder(inflater.inflate(R.layout.footer_list_item, parent, false));
            default:
                // Types other than 0 and 1 go to the base class; getItemViewType below never returns them for
                // task or footer items.
                return super.createViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        // Only task rows are bound; the footer is shown just as inflated.
        if (item instanceof TaskListItem) {
            ((TaskViewHolder) holder).bind((TaskListItem) item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        if (item instanceof TaskListItem) {
            return 0;
        }
        if (item instanceof FooterListItem) {
            return 1;
        }
        // Items that are neither a task nor a footer get the base view type, which onCreateViewHolder has no
        // case for.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ListItem getItem(int pos) {
        return items.get(pos);
    }
}
