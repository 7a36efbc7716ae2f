/*
 * Lists the session's networks below a leading "All Contact" entry with id 0, and lets the user
 * toggle which ones make up the display team stored in SessionStore. selectedIds is read once in
 * onCreate, given to the adapter, edited in place on every tap or reload, and written back to
 * SessionStore each time. Lists are reloaded on resume and on NETWORK_UPDATE_ACTION broadcasts.
 * Each reload also drops stored ids whose network is no longer listed.
 */
package com.allara.teamwork.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.ConnectionProfile;
import unnamed.ContactListFactory;
import unnamed.Network;
import unnamed.NetworkItem;
import unnamed.SessionStore;

public class NetworkMembersFragment extends BaseFragment {
	private ConnectionProfile network;
	/**
	 * The same list object given to the adapter; it is only edited in place, never replaced.
	 */
	private ArrayList<Integer> selectedIds;

	private RecyclerView recyclerView;
	private ContactRecyclerAdapter adapter;
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					reloadContacts();
				}
			});
		}
	};
	private Handler handler = new Handler();

	public static NetworkMembersFragment newInstance(String actionBarTitle) {
		NetworkMembersFragment fragment = new NetworkMembersFragment();
		Bundle args = new Bundle();
		fragment.setActionBarTitle(actionBarTitle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		network = SessionStore.getCurrentSessionInfo(getContext());
		selectedIds = SessionStore.getDisplayTeam(getContext(), network.getTbId());

		adapter = new ContactRecyclerAdapter(getContext(), new ArrayList<NetworkItem>(), selectedIds);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact_network, container, false);

		recyclerView = (RecyclerView) v.findViewById(R.id.collection_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);

		// Turning off change animations keeps rows refreshed by notifyItemRangeChanged from
		// cross-fading.
		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}
		recyclerView.setItemAnimator(animator);
		adapter.setItemClickListener(new ContactRecyclerAdapter.ContactItemClickListener() {
			@Override
			public void onItemClick(int position) {
				NetworkItem networkItem = adapter.getContact(position);
				if (selectedIds.contains(networkItem.getNetwork().getTbId())) {
					// The cast makes remove work by value; an int argument would remove by index
					// instead.
					selectedIds.remove((Integer) networkItem.getNetwork().getTbId());
				} else {
					selectedIds.add(networkItem.getNetwork().getTbId());
				}

				// Selecting "all" (id 0) overrides any single network selection
				if (selectedIds.contains(0)) {
					// Example: [3], tap All gives [3, 0], then [0]. While [0] stands, tapping
					// network 5 gives [0, 5], which collapses back to [0]. Tapping All again gives
					// [].
					selectedIds.clear();
					selectedIds.add(0);
				}

				// Saved at once, and every row is refreshed because one tap can change the marker
				// on any row.
				SessionStore.setDisplayTeam(getContext(), network.getTbId(), selectedIds);
				adapter.notifyItemRangeChanged(0, adapter.getItemCount());
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadContacts();
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, new IntentFilter("NETWORK_UPDATE_ACTION"));
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
	}

	private void reloadContacts() {
		new LoadNetworkContactsTask().execute();
	}

	class LoadNetworkContactsTask extends AsyncTask<Void, Void, ArrayList<NetworkItem>> {
		@Override
		protected ArrayList<NetworkItem> doInBackground(Void... params) {
			ArrayList<NetworkItem> networks = null;
			try {
				networks = ContactListFactory.listNetworks(network, getTeamworkApplication().getContactStore(), true);
				// The "all" entry goes at position 0, so it is always the first row.
				networks.add(0, new NetworkItem(new Network(0, "All Contact", null, null, null, null)));

				ArrayList<Integer> groupIds = new ArrayList<>();
				for (NetworkItem networkItem : networks) {
					groupIds.add(networkItem.getNetwork().getTbId());
				}
				// Iterates over a copy, because removing from selectedIds while iterating it would
				// throw. Example: stored [3, 9], with network 9 gone, becomes [3].
				for (Integer displayId : new ArrayList<>(selectedIds)) {
					if (!groupIds.contains(displayId)) {
						selectedIds.remove(displayId);
					}
				}
				SessionStore.setDisplayTeam(getContext(), network.getTbId(), selectedIds);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On an exception this returns whatever was built so far, or null if listing failed;
			// onPostExecute skips null.
			return networks;
		}

		@Override
		protected void onPostExecute(ArrayList<NetworkItem> networks) {
			if (networks != null) {
				try {
					adapter.setContacts(networks);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
