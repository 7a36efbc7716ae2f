package com.allara.teamwork.ui.group;

import android.os.Bundle;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;

/**
 * Hosts a ContactPickerFragment. Extras: EXTRA_TITLE, EXTRA_LIST_TYPE and
 * EXTRA_FILTER_CONTACT_IDS; the fragment sets the RESULT_SELECTED_CONTACT_IDS result.
 */
public class SelectContactsActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_contacts);
        setupActionBar();

        if (savedInstanceState == null) {
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            int listType = getIntent().getIntExtra(ContactPickerFragment.LIST_TYPE_EXTRA,
                    ContactPickerFragment.LIST_TYPE_ONE);
            ArrayList<Integer> filterIds = getIntent().getIntegerArrayListExtra(ContactPickerFragment.FILTER_IDS_EXTRA);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ContactPickerFragment.newInstance(title, listType, filterIds))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The picker leaves its search mode first.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BaseFragment
                && ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
