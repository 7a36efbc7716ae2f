/*
 * Hosts NetworkMembersFragment, where the user picks which networks the contact list shows. The
 * home button finishes the activity, and the returned-to ContactListFragment reloads on resume.
 */
package com.allara.teamwork.ui.contact;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

public class NetworkActivity extends BaseActivity
{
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
		// Stops here if the base onCreate has already finished the activity.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.activity_network);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, NetworkMembersFragment.newInstance(getString(R.string.contacts))).commit();
		}

		setupHomeButton();
	}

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
