package com.allara.teamwork.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.NetworkItem;

/**
 * Network rows with a check mark for each network whose id is in the selection list. The selection
 * list is shared with the caller, which changes it and then asks for a redraw.
 */
public class ContactRecyclerAdapter extends RecyclerView.Adapter<ContactRecyclerAdapter.NetworkViewHolder> {

    public interface ContactItemClickListener {
        void onItemClick(int position);
    }

    private LayoutInflater inflater;
    private ArrayList<NetworkItem> contacts;
    private ArrayList<Integer> selectedIds;
    private ContactItemClickListener itemClickListener;

    public ContactRecyclerAdapter(Context context, ArrayList<NetworkItem> contacts, ArrayList<Integer> selectedIds) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.selectedIds = selectedIds;
    }

    public void setItemClickListener(ContactItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setContacts(ArrayList<NetworkItem> contacts) {
        this.contacts = contacts;
    }

    public NetworkItem getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public NetworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NetworkViewHolder(inflater.inflate(R.layout.list_item_network, parent, false));
    }

    @Override
    public void onBindViewHolder(NetworkViewHolder holder, int position) {
        NetworkItem item = contacts.get(position);
        holder.nameView.setText(item.getNetwork().getName());
        holder.checkView.setVisibility(selectedIds.contains(item.getNetwork().getTbId()) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class NetworkViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView checkView;

        NetworkViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.network_name);
            checkView = (ImageView) itemView.findViewById(R.id.network_check);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }
}
