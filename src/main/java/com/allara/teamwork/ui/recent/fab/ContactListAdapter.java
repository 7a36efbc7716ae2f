/*
 * Feeds an AdapterView from a list of CustomField entries, inflating popup_list_item rows and
 * keeping each row's two text views in a holder stored as the view's tag. getView reuses a
 * recycled convertView when one is passed, so inflation and view lookups happen only for new rows.
 * bindView then fills the holder from the field at that position.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.CustomField;

public class ContactListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CustomField> members;
    private LayoutInflater inflater;

    public ContactListAdapter(Context context, ArrayList<CustomField> members) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return getMember(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position rather than the field
        // if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create Item view & ViewHolder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_list_item, parent, false);

            // create view holder
            convertView.setTag(new ContactListAdapter.ViewHolder(convertView));
        }

        // Bind data
        this.bindView(convertView, position);

        return convertView;
    }

    public CustomField getMember(int position) {
        return members.get(position);
    }

    private void bindView(View view, int position) {
        // get item
        final CustomField item = this.getMember(position);
        // Every row has a holder here because getView tags each newly inflated row before binding,
        // and recycled rows keep their tag.
        ContactListAdapter.ViewHolder holder = (ContactListAdapter.ViewHolder) view.getTag();

        // The field's value is shown as the main text and the field's name as the detail line
        // beneath it.
        holder.nameView.setText(item.getValue());
        holder.detailView.setText(item.getName());
    }

    private class ViewHolder {
        private TextView nameView;
        private TextView detailView;

        public ViewHolder(View itemView) {
            this.nameView = (TextView) itemView.findViewById(R.id.text_name);
            this.detailView = (TextView) itemView.findViewById(R.id.text_detail);
        }
    }
}
