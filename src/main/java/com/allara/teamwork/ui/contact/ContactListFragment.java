/*
 * Shows the current session's contacts, limited either to one network (when the arguments carry a
 * positive network id) or to the display team stored in SessionStore. It has a search mode that
 * puts a GlobalSearchView in the action bar in place of the list. Data is loaded by
 * LoadContactsTask on every resume and on each local config, network or contact update broadcast.
 * The result fills the indexed adapter and sets the action bar title. The searchMode flag drives
 * the screen: each change is followed by invalidateOptionsMenu, so onPrepareOptionsMenu builds the
 * search bar or restores the normal bar, and updateListVisibility then picks search results, list,
 * empty state or loading. Tapping a contact whose id equals the session profile's id opens the
 * network page; any other contact opens its detail, after fetching it first if the message store
 * has no cached copy.
 */
package com.allara.teamwork.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.recent.search.ContactItem;
import com.allara.teamwork.ui.recent.search.GlobalSearchView;
import com.allara.teamwork.ui.recent.search.SearchItem;
import com.allara.teamwork.ui.recent.search.SearchManager;
import com.allara.teamwork.ui.recent.search.TitleItem;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.UserConfig;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.ContactListFactory;
import unnamed.IntentHelper;
import unnamed.Network;
import unnamed.NetworkItem;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.UserItem;
import unnamed.ViewUtils;

public class ContactListFragment extends BaseFragment {
	public static final String NETWORK_EXTRA_NAME = "EXTRA_NETWORK";
	private static final int DEFAULT_ZERO = 0;
	/**
	 * Posts loadData through the handler so the reload starts from the main looper. It is
	 * registered in onResume and unregistered in onPause, so it only reacts while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			});
		}
	};
	private PinnedHeaderListView listView;
	private IndexedContactAdapter adapter;
	private GlobalSearchView searchView;
	private View emptyView;
	private ImageView emptyImage;
	private TextView emptyText;
	private LinearLayout loadingView;
	private EditText searchEdit;
	private ImageButton closeSearchButton;
	private ImageButton clearSearchButton;

	/**
	 * Current session profile from SessionStore; its id keys every store lookup in this fragment.
	 */
	private ConnectionProfile network;
	/**
	 * The single network this screen is limited to, or null when the display team decides which
	 * networks are shown.
	 */
	private Network contact;
	/**
	 * Replaced by each load result rather than edited in place; the adapter receives the new list
	 * through setContacts.
	 */
	private ArrayList<UserItem> items;

	/**
	 * Guards onPrepareOptionsMenu, which can run before onCreateView has set up listView and
	 * searchView.
	 */
	private boolean viewCreated;
	/**
	 * Changed only by the search item, the close button, back press and onPause, and each change
	 * is followed by invalidateOptionsMenu so the bar follows it.
	 */
	private boolean searchMode;
	private Handler handler = new Handler();
	/**
	 * Only the first load shows the loading view, so later broadcast-driven reloads refresh
	 * without a spinner.
	 */
	private boolean firstLoad = true;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_team_contact, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Before onViewCreated the views are still null, and while detached getActivity() is null.
		if (viewCreated && isAdded()) {
			ActionBar bar = ((BaseActivity) getActivity()).getSupportActionBar();
			if (searchMode) {
				showSearchActionBar(bar, menu);
			} else {
				// Leaving search mode clears the query and hides the keyboard, then the activity
				// rebuilds its normal bar, replacing the custom search view.
				resetSearch();
				((BaseActivity) getActivity()).setupActionBar();
				// With a fixed network an up arrow is shown and the network picker is hidden,
				// because loading then ignores the display team the picker edits.
				if (contact != null && getSupportActionBar() != null) {
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
				}
				MenuItem item = menu.findItem(R.id.menu_item_networks);
				if (item != null) {
					if (contact != null) {
						item.setVisible(false);
					} else {
						item.setVisible(true);
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only sets the flag; the bar itself is switched in onPrepareOptionsMenu after
		// invalidation.
		if (id == R.id.menu_item_search) {
			searchMode = true;
			getActivity().invalidateOptionsMenu();
			return true;
		} else if (id == R.id.menu_item_networks) {
			openNetworkPicker();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates a new search bar each time search mode opens and rebinds searchEdit and both
	 * buttons to it, so those fields always point at the newest custom view.
	 */
	private View createSearchView() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View searchView = inflater.inflate(R.layout.custom_search_view, null, false);
		searchEdit = (EditText) searchView.findViewById(R.id.search_view_edit);
		closeSearchButton = (ImageButton) searchView.findViewById(R.id.search_view_back);
		clearSearchButton = (ImageButton) searchView.findViewById(R.id.search_view_clear);

		searchEdit.addTextChangedListener(new TextWatcher() {
			// Debounces the search until typing pauses
			private Timer timer = new Timer();
			private final long delayMillis = 300;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A cancelled Timer cannot be reused, so each change makes a new one. Only the
				// text present 300 ms after the last change is searched; typing "ann" quickly
				// fires one search, for "ann".
				this.timer.cancel();
				this.timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Reads the text when the timer fires, not when it was scheduled, and
						// trims it so surrounding spaces don't change the query.
						String query = searchEdit.getText().toString().trim();
						ContactListFragment.this.searchView.search(query);
					}
				}, delayMillis);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		closeSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same effect as a back press in search mode.
				searchMode = false;
				getActivity().invalidateOptionsMenu();
			}
		});

		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The watcher sees this change and schedules a debounced search for an empty
				// query.
				searchEdit.setText("");
			}
		});
		return searchView;
	}

	private void showSearchActionBar(ActionBar bar, Menu menu) {
		menu.findItem(R.id.menu_item_search).setVisible(false);
		menu.findItem(R.id.menu_item_networks).setVisible(false);
		Drawable navIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_back_24dp, null);

		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.show();

		// Must run before the icon is set below, because closeSearchButton only refers to the new
		// view once createSearchView has run.
		bar.setCustomView(createSearchView(), new ActionBar.LayoutParams(ActionBar.LayoutParams
				.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		closeSearchButton.setImageDrawable(navIcon);
		// Focus and keyboard are requested 100 ms later, after the custom view has been placed in
		// the bar.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchEdit.requestFocus();
				((BaseActivity) getActivity()).showKeyboard(searchEdit);
			}
		}, 100);
		// Starts from an empty query with an immediate search instead of waiting for the debounce.
		searchEdit.setText("");
		searchView.search("");

		updateListVisibility();
	}

	/**
	 * searchEdit stays null until search mode has been opened once; in that case only the search
	 * view and the visibility are reset.
	 */
	private void resetSearch() {
		if (searchEdit != null) {
			searchEdit.setText("");
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the posted runnable, since the fragment may have been
					// detached by the time it runs.
					if (getActivity() != null && getActivity().getCurrentFocus() != null) {
						hideKeyboard(getActivity().getCurrentFocus());
					}
				}
			});
		}

		searchView.search("");
		updateListVisibility();
	}

	/**
	 * Only a networkId above 0 fixes the network in onCreate, so -1, as ContactsActivity passes,
	 * means the display team is used.
	 */
	public static ContactListFragment newInstance(String actionBarTitle, int networkId) {
		ContactListFragment fragment = new ContactListFragment();
		Bundle args = new Bundle();
		args.putInt(NETWORK_EXTRA_NAME, networkId);
		fragment.setActionBarTitle(actionBarTitle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		network = SessionStore.getCurrentSessionInfo(getActivity());
		items = new ArrayList<>();
		Bundle args = getArguments();
		if (args != null) {
			int networkId = args.getInt(NETWORK_EXTRA_NAME);
			// Zero or negative ids leave contact null.
			if (networkId > 0) {
				contact = getTeamworkApplication().getContactStore().getNetwork(network.getTbId(), networkId);
			}
		}

		// The adapter is built in onCreate, so it outlives a recreated view and is simply
		// reattached in initListView.
		adapter = new IndexedContactAdapter(getContext(), items);
		int sectionColor = ContextCompat.getColor(getContext(), R.color.grey_50);
		adapter.setSectionColor(sectionColor);
		int shadowColor = ContextCompat.getColor(getContext(), R.color.shadow);
		adapter.setShadowColor(shadowColor);
	}

	private void initListView(View view) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context
				.LAYOUT_INFLATER_SERVICE);
		listView = (PinnedHeaderListView) view.findViewById(R.id.list_view);
		listView.setPinnedHeaderView(inflater.inflate(R.layout.item_conversation_header, listView, false));
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		listView.setEnableHeaderTransparencyChanges(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserItem item = (UserItem) parent.getItemAtPosition(position);
				// The same rule as in search results: the session's own id opens the network page
				// instead of a contact detail.
				if (item.getContact().getTbId() == network.getTbId()) {
					openNetworkDetail();
				} else {
					openContactDetail(item.getContact());
				}
			}
		});
	}

	/**
	 * Without a fixed network, the search gets a SearchType built with 0 plus a ContactType
	 * covering every network id in the store's map for this session. With a fixed network, it gets
	 * only that network's contacts.
	 */
	private void initSearchView(View rootView) {
		searchView = new GlobalSearchView(getContext(), network, getTeamworkApplication());
		searchView.setListener(new GlobalSearchView.SearchCallback() {
			@Override
			public void onReady() {

			}

			@Override
			public void onItemSelected(int position) {
				SearchItem item = searchView.getItem(position);
				// Title rows open ContactsActivity for their section's network.
				if (item instanceof TitleItem) {
					TitleItem titleItem = (TitleItem) item;
					openContacts(titleItem.getSection());
				} else if (item instanceof ContactItem) {
					ContactItem contactItem = (ContactItem) item;
					if (contactItem.getContact().getTbId() == network.getTbId()) {
						openNetworkDetail();
					} else {
						openContactDetail(contactItem.getContact());
					}
				}
			}

			@Override
			public void onSyncStarted() {

			}

			@Override
			public void onSyncFinished() {

			}
		});

		ArrayList<SearchManager.SearchType> typeList = new ArrayList<>();
		if (contact == null) {
			SearchManager.SearchType searchType = new SearchManager.SearchType(0);
			typeList.add(searchType);

			Map<Integer, Network> networkMap = getTeamworkApplication().getContactStore().getNetworkMap(network.getTbId());
			ArrayList<Integer> ids = new ArrayList<>(networkMap.keySet());
			SearchManager.ContactType contactType = new SearchManager.ContactType(ids);
			typeList.add(contactType);
		} else {
			ArrayList<Integer> ids = new ArrayList<>();
			ids.add(contact.getTbId());
			SearchManager.ContactType contactType = new SearchManager.ContactType(ids);
			typeList.add(contactType);
		}
		searchView.show(rootView, typeList);
	}

	private void initEmptyViews(View view) {
		emptyView = view.findViewById(R.id.layout_empty);
		emptyImage = (ImageView) view.findViewById(R.id.icon_empty);
		emptyText = (TextView) view.findViewById(R.id.text_empty);
		loadingView = (LinearLayout) view.findViewById(R.id.loading);
	}

	/**
	 * The icon is tinted blue grey before it is shown.
	 */
	private void showEmptyState(int iconId, int stringId) {
		emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), iconId, R.color.blue_grey_100));
		emptyText.setText(stringId);
		emptyView.setVisibility(View.VISIBLE);
	}

	private void hideEmptyState() {
		emptyView.setVisibility(View.GONE);
	}

	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * In search mode only the search view shows. Otherwise nothing changes while the loading view
	 * is visible. After that, the list shows if the adapter has rows, and if a load returns no
	 * users the no-contact empty state is shown instead.
	 */
	private void updateListVisibility() {
		if (searchMode) {
			searchView.setVisible(true);
			listView.setVisibility(View.GONE);
			hideEmptyState();
			hideLoading();
		} else {
			searchView.setVisible(false);

			if (loadingView.getVisibility() != View.VISIBLE) {
				if (adapter.getCount() > 0) {
					hideEmptyState();
					listView.setVisibility(View.VISIBLE);
				} else {
					showEmptyState(R.drawable.ic_contacts_24dp, R.string.no_contact_found);
					listView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
		initListView(view);
		initSearchView(view);
		initEmptyViews(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set here, after the views exist, so onPrepareOptionsMenu may touch them from now on.
		viewCreated = true;
	}

	@Override
	public boolean onBackPressed() {
		// The first back press only leaves search mode and consumes the event.
		if (searchMode) {
			searchMode = false;
			getActivity().invalidateOptionsMenu();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up a display team changed in the network picker, since
		// that picker writes it to SessionStore.
		loadData();

		IntentFilter filter = new IntentFilter();
		filter.addAction("CONFIG_UPDATE_ACTION");
		filter.addAction("NETWORK_UPDATE_ACTION");
		filter.addAction("CONTACT_UPDATE_ACTION");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaves search mode, so the fragment comes back with the normal bar.
		if (searchMode) {
			searchMode = false;
			getActivity().invalidateOptionsMenu();
		}

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (searchView != null) {
			searchView.release(getTeamworkApplication());
		}
	}

	/**
	 * Looks the contact up in the message store's contact map for this session. A cached copy is
	 * sent to ContactDetailActivity as JSON right away; otherwise FetchContactTask loads it behind
	 * a progress indicator.
	 */
	private void openContactDetail(Contact contact) {
		Contact fullContact = getTeamworkApplication()
				.getMessageStore().getContactMap(network.getTbId()).get(contact.getTbId());
		if (fullContact != null) {
			Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXTRA_CONTACT", ServiceLocator.getDataStore().toJson(fullContact));
			startActivity(intent);
		} else {
			new FetchContactTask(network, contact).execute();
		}
	}

	private void openNetworkDetail() {
		IntentHelper.openGroupOrContact((BaseActivity) getActivity(), ((BaseActivity) getActivity()).getTeamworkApp(), network.getTbId(), false, true);
	}

	private void openContacts(Network network) {
		Intent intent = new Intent(getActivity(), ContactsActivity.class);
		intent.putExtra(ContactsActivity.NETWORK_EXTRA_KEY, network.getTbId());
		startActivity(intent);
	}

	private void openNetworkPicker() {
		Intent intent = new Intent(getActivity(), NetworkActivity.class);
		// Request code 0; onActivityResult only calls super, and the new selection is read by
		// loadData on the next onResume.
		startActivityForResult(intent, DEFAULT_ZERO);
	}

	private void loadData() {
		new LoadContactsTask().execute();
	}

	/**
	 * Background result: first the network items, second the users for the selected networks.
	 */
	class LoadContactsTask extends AsyncTask<Void, Void, Pair<ArrayList<NetworkItem>, ArrayList<UserItem>>> {
		@Override
		protected void onPreExecute() {
			if (firstLoad) {
				showLoading();
				firstLoad = false;
			}
		}

		@Override
		protected Pair<ArrayList<NetworkItem>, ArrayList<UserItem>> doInBackground(Void... voids) {
			try {
				ArrayList<Integer> networkIds = new ArrayList<>();
				// A fixed network overrides the stored display team.
				if (contact != null) {
					networkIds.add(contact.getTbId());
				} else {
					networkIds = SessionStore.getDisplayTeam(getActivity(), network.getTbId());
					// Id 0 stands for all networks
					if (networkIds.contains(0)) {
						networkIds = new ArrayList<>(getTeamworkApplication().getContactStore()
								.getNetworkMap(network.getTbId()).keySet());
					}
				}

				// Any exception in here makes the task return null, so onPostExecute changes
				// nothing and the previous list stays.
				ArrayList<UserItem> contacts = ContactListFactory.listUsers
						(network, getTeamworkApplication().getSessionStore(), getTeamworkApplication().getContactStore(),
								getTeamworkApplication().getMessageStore(), networkIds, null, true);
				ArrayList<NetworkItem> teams = ContactListFactory.listNetworks(network,
						getTeamworkApplication().getContactStore(), true);
				return new Pair<>(teams, contacts);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Pair<ArrayList<NetworkItem>, ArrayList<UserItem>> results) {
			try {
				hideLoading();
				if (results != null) {
					items = results.second;

					String title = null;
					ArrayList<Integer> idList;
					if (contact != null) {
						idList = new ArrayList<>();
						idList.add(contact.getTbId());
					} else {
						// The title is built from the same ids the load used. For example, [0]
						// with 42 users gives the "all" string followed by " (42)". [] gives the
						// no-contact string. One id gives that network's name and the count, or a
						// null title if the store has no such network. [3, 7] with 15 users fills
						// contact_selects with "2" and "15".
						idList = SessionStore.getDisplayTeam(getActivity(), network.getTbId());
					}

					if (idList.contains(0)) {
						title = getString(R.string.all) + " (" + items.size() + ")";
					} else if (idList.size() == 0) {
						title = getString(R.string.no_contact);
					} else if (idList.size() == 1) {
						int groupId = idList.get(0);
						Network group = getTeamworkApplication().getContactStore().getNetwork(network.getTbId(), groupId);
						if (group != null) {
							title = group.getName() + " (" + items.size() + ")";
						}
					} else {
						title = getString(R.string.contact_selects, new Object[]{Integer.toString(idList.size()),
								Integer.toString(items.size())});
					}
					updateActionBarTitle(title);
					// The adapter is updated before updateListVisibility, because that method
					// reads adapter.getCount().
					adapter.setContacts(items);
					adapter.notifyDataSetChanged();
					updateListVisibility();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Its own network and contact fields hide the fragment's fields of the same names. Both
	 * callbacks return early when the fragment is no longer added, because getActivity() would be
	 * null.
	 */
	class FetchContactTask extends AsyncTask<Void, Void, Contact> {
		private ConnectionProfile network;
		private Contact contact;

		public FetchContactTask(ConnectionProfile network, Contact contact) {
			this.network = network;
			this.contact = contact;
		}

		@Override
		protected void onPreExecute() {
			if (!isAdded()) {
				return;
			}
			((BaseActivity) getActivity()).showProgress();
		}

		@Override
		protected Contact doInBackground(Void... params) {
			// Loads the user config for the session and asks the message store for the contact by
			// id.
			UserConfig config = getTeamworkApplication().getSessionStore().getUserConfig(network.getTbId());
			return getTeamworkApplication().getMessageStore().getContact(network, config, contact.getTbId(), true);
		}

		@Override
		protected void onPostExecute(Contact contact) {
			if (!isAdded()) {
				return;
			}
			((BaseActivity) getActivity()).hideProgress();

			// When no contact comes back, the progress is hidden and nothing is opened.
			if (contact != null) {
				Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXTRA_CONTACT", ServiceLocator.getDataStore().toJson(contact));
				startActivity(intent);
			}
		}
	}
}
