/*
 * Hosts the workflow lists behind a spinner. The chosen position decides which of three fragments
 * fills the container, and that position comes from the intent extra or is restored from the saved
 * state. SectionAdapter renders the spinner labels, whose order matches the SectionIds constants.
 */
package com.allara.teamwork.ui.module.workflow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

public class WorkflowListActivity extends BaseActivity {
    public class SectionAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;
        String[] labels;

        public SectionAdapter(Context context, int resource, String[] labels) {
            super(context, resource, labels);
            this.labels = labels;
            inflater = LayoutInflater.from(context);
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflates a fresh row on each call without attaching it to a parent and shows the
            // label at that position.
            View view = inflater.inflate(R.layout.main_menu_item, null);
            TextView title = (TextView) view.findViewById(R.id.label);
            title.setText(labels[position]);
            return view;
        }
    }

    /**
     * Spinner positions; they follow the order of the labels in setupSpinner.
     */
    public static class SectionIds {
        public static final int SECTION_ACCESS = 0;
        public static final int SECTION_CREATED = 1;
        public static final int SECTION_RESPOND = 2;
    }

    public static final String EXTRA_SECTION_KEY = "EXTRA_SECTION";
    /**
     * Currently selected spinner position. It is 0 unless it was restored or passed in.
     */
    private int section = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any layout or spinner setup if the activity is already finishing after the
        // base class's onCreate.
        if (isFinishing()) return;
        Intent intent = getIntent();
        // Saved state takes priority over the intent, so after recreation the last chosen section
        // comes back. A missing extra gives 0.
        if (savedInstanceState != null) {
            section = savedInstanceState.getInt(EXTRA_SECTION_KEY);
        } else {
            section = intent.getIntExtra(EXTRA_SECTION_KEY, 0);
        }
        setContentView(R.layout.workflow_list_activity);
        setupActionBar();
        setupSpinner();
    }

    public void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void setupSpinner() {
        String[] labels = new String[] {
                getString(R.string.room__common__access),
                getString(R.string.workflow_menu_created),
                getString(R.string.workflow_menu_respond)
        };
        SectionAdapter sectionAdapter = new SectionAdapter(this, R.layout.main_menu_spinner_item, labels);
        Spinner spinner = (Spinner) findViewById(R.id.menu_spinner);
        spinner.setAdapter(sectionAdapter);
        // The position is applied before the listener is attached. Nothing else in this class adds
        // a fragment to the container, so it is filled only through this listener.
        spinner.setSelection(section);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                section = pos;
                // Position 1 shows WatchListFragment and 2 the respond list. Position 0 and any
                // other value fall to the default and show the access list.
                switch (section) {
                    case SectionIds.SECTION_CREATED:
                        // Each selection builds a new fragment instance that replaces the current
                        // one, so a list switched back to starts again from its first page.
                        getSupportFragmentManager().beginTransaction().replace(R.id.container_layout, WatchListFragment.newInstance()).commit();
                        return;
                    case SectionIds.SECTION_RESPOND:
                        getSupportFragmentManager().beginTransaction().replace(R.id.container_layout, RespondWorkflowFragment.newInstance()).commit();
                        return;
                    default:
                        getSupportFragmentManager().beginTransaction().replace(R.id.container_layout, AccessWorkflowFragment.newInstance()).commit();
                        return;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key as the intent extra so that onCreate reads it back.
        outState.putInt(EXTRA_SECTION_KEY, section);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items but returns true.
        return true;
    }
}
