/*
 * Hosts ContactListFragment. If the intent's EXTRA_NETWORK id is positive and the contact store
 * resolves it, the list is limited to that network and titled with its name. Otherwise it shows
 * the display team under the generic contacts title, with -1 as the id. The fragment is added only
 * when there is no saved state, since after recreation the fragment manager restores it.
 */
package com.allara.teamwork.ui.contact;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.ConnectionProfile;
import unnamed.Network;
import unnamed.SessionStore;

public class ContactsActivity extends BaseActivity
{
	public static final String NETWORK_EXTRA_KEY = "EXTRA_NETWORK";

	private ConnectionProfile network;
	private Network contact;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class has set isRedirected, nothing else is set up, not even the layout.
		if (isRedirected) {
			return;
		}

		network = SessionStore.getCurrentSessionInfo(getApplicationContext());
		// A missing extra gives -1, and only ids above 0 are looked up.
		int networkId = getIntent().getIntExtra(NETWORK_EXTRA_KEY, -1);
		if (networkId > 0) {
			contact = getTeamworkApp().getContactStore().getNetwork(network.getTbId(), networkId);
		}
		setContentView(R.layout.activity_contacts);

		if (savedInstanceState == null) {
			if (contact != null) {
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
						ContactListFragment.newInstance(contact.getName(), contact.getTbId())).commit();
			} else {
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
						ContactListFragment.newInstance(getString(R.string.contacts), -1)).commit();
			}
		}

		setupHomeButton();
	}

	/**
	 * Returns true with no items of its own, so the menu is shown with the fragment's items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void setupHomeButton() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}
}
