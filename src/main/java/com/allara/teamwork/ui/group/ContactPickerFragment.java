/*
 * Lets the user tick several contacts in an indexed, filterable list and hands their ids back to
 * the host activity. newInstance stores the list type and the ids to filter in the arguments.
 * onCreate reads them back, preferring saved state, and builds the adapter. onResume then starts a
 * single background load whose result replaces the adapter's list. Row clicks toggle each UserItem
 * and keep selectedContactIds and the title count in step. Search mode is only a flag: handlers
 * set searchActive and invalidate the options menu, and onPrepareOptionsMenu then rebuilds the
 * action bar either as a search field or as the plain titled bar.
 */
package com.allara.teamwork.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import androidx.core.content.res.ResourcesCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.contact.IndexedContactAdapter;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.AbstractMap;
import java.util.ArrayList;

import unnamed.ConnectionProfile;
import unnamed.ContactListFactory;
import unnamed.SessionStore;
import unnamed.UserItem;
import unnamed.ViewUtils;

/**
 * This fragment represents a screen to select multiple contacts.
 *
 * Use newInstance to quickly obtain an instance of this class with the correct configuration.
 *
 * When selection is made, return a list of the selected ids in an ArrayList extra named
 * {@link ContactPickerFragment#SELECTED_IDS_RESULT} .
 */
public class ContactPickerFragment extends BaseFragment {

    /**
     * Key in both the arguments and the saved state for the list type, which loadItems uses to
     * pick the ContactListFactory call.
     */
    public static final String LIST_TYPE_EXTRA = "EXTRA_LIST_TYPE";

    /**
     * Key for the id list passed to every factory call; when it is absent, onCreate uses an empty
     * list instead.
     */
    public static final String FILTER_IDS_EXTRA = "EXTRA_FILTER_CONTACT_IDS";

    /**
     * Result extra holding the selected ids; it is only set when at least one contact is ticked.
     */
    public static final String SELECTED_IDS_RESULT = "RESULT_SELECTED_CONTACT_IDS";

    // List types
    public static final int LIST_TYPE_ONE = 1;
    /**
     * Any other value, including the 0 that getInt returns when the key is missing, is loaded the
     * same way as LIST_TYPE_ONE.
     */
    public static final int LIST_TYPE_TWO = 2;
    public static final int LIST_TYPE_THREE = 3;

    // Main fields
    private int listType;
    /**
     * Never null after onCreate, so the factory calls always receive a list.
     */
    private ArrayList<Integer> filterContactIds;
    /**
     * Replaced as a whole by showItems after a successful load, which also hands the new list to
     * the adapter.
     */
    private ArrayList<UserItem> items;
    /**
     * Session info from SessionStore; its getTbId is the key used to look up the network map in
     * loadItems.
     */
    private ConnectionProfile contactRepository;
    /**
     * Makes onResume load the contacts only once per fragment instance.
     */
    private boolean firstLoad = true;
    /**
     * Only the first task's onPreExecute shows the loading layout; cleared there.
     */
    private boolean loadingPending = true;
    /**
     * Posts the delayed focus, scroll and keyboard-hiding steps for search mode.
     */
    private Handler handler = new Handler();

    // List view
    private PinnedHeaderListView listView;
    private IndexedContactAdapter adapter;
    /**
     * Ids of the ticked rows in click order, with no duplicates; it drives both the title count
     * and the result extra.
     */
    private ArrayList<Integer> selectedContactIds;
    /**
     * Set in onViewCreated; menu preparation before then does nothing to the action bar.
     */
    private boolean viewReady;

    // Empty view
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;

    // Loading layout
    private LinearLayout loadingLayout;

    // Search
    private boolean searchActive;
    /**
     * Rebound every time search mode is entered, because createSearchView inflates a new view;
     * null until search is first opened.
     */
    private EditText searchInput;
    private ImageButton backButton;
    private ImageButton clearButton;

    /**
     * The title goes through setActionBarTitle and not into the Bundle. A null filter list is
     * simply left out, and onCreate replaces it with an empty list.
     */
    public static ContactPickerFragment newInstance(String title, int listType, ArrayList<Integer> filterContactIds) {

        ContactPickerFragment fragment = new ContactPickerFragment();
        fragment.setActionBarTitle(title);

        Bundle args = new Bundle();
        args.putInt(LIST_TYPE_EXTRA, listType);
        if (filterContactIds != null) {
            args.putIntegerArrayList(FILTER_IDS_EXTRA, filterContactIds);
        }
        fragment.setArguments(args);

        return fragment;
    }

    // Fragment creation: reads the configuration and prepares the adapter
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the list type from saved state or arguments
        if (savedInstanceState != null) {
            // Saved state takes precedence over arguments; onSaveInstanceState writes the same two
            // keys.
            listType = savedInstanceState.getInt(LIST_TYPE_EXTRA);
            filterContactIds = savedInstanceState.getIntegerArrayList(FILTER_IDS_EXTRA);
        } else if (getArguments() != null) {
            listType = getArguments().getInt(LIST_TYPE_EXTRA);
            filterContactIds = getArguments().getIntegerArrayList(FILTER_IDS_EXTRA);
        }
        // Covers a missing key as well as the case where neither bundle is present.
        if (filterContactIds == null) {
            filterContactIds = new ArrayList<>();
        }

        // This fragment has an option menu
        setHasOptionsMenu(true);

        // Init fields
        contactRepository = SessionStore.getCurrentSessionInfo(getActivity());
        // The adapter keeps this initial empty list until showItems gives it the loaded one.
        items = new ArrayList<>();
        selectedContactIds = new ArrayList<>();
        adapter = new IndexedContactAdapter(getActivity(), items);
        adapter.setDisplayMode(0);
        // Colours are resolved here once and handed to the adapter for the sort bar and the
        // accent.
        int sortbarColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.contact_picker_sort_bar);
        adapter.setSortBarColor(sortbarColor);
        adapter.setAccentColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.brand_primary));
    }

    /**
     * Connects the pinned-header list to the shared adapter, which is also installed as the scroll
     * listener, and adds the click handler that toggles selection.
     */
    private void setupListView(View container) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Setup the list view and adapter
        listView = (PinnedHeaderListView) container.findViewById(R.id.list_contact_picker);
        listView.setPinnedHeaderView(inflater.inflate(R.layout.item_conversation_header, listView, false));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get the item in adapter
                UserItem adapterItem = (UserItem) parent.getItemAtPosition(position);

                // Toggle adapter and selected item status
                if (adapterItem.isSelected()) {
                    adapterItem.setSelected(false);
                    // The cast to Integer makes this call remove(Object) and not remove(int
                    // index); without it, an id of 7 would remove the eighth entry or throw.
                    selectedContactIds.remove((Integer) adapterItem.getContact().getTbId());
                } else {
                    adapterItem.setSelected(true);
                    // Checking before adding keeps the id list free of duplicates even if it
                    // already holds this id.
                    if (!selectedContactIds.contains(adapterItem.getContact().getTbId())) {
                        selectedContactIds.add(adapterItem.getContact().getTbId());
                    }
                }

                // Redraws the check marks and fires the empty-state observer; the title is then
                // refreshed so it shows the new count.
                adapter.notifyDataSetChanged();
                refreshActionBarTitle();
            }
        });
    }

    private void bindEmptyViews(View container) {
        emptyView = container.findViewById(R.id.view_empty);
        emptyIcon = (ImageView) container.findViewById(R.id.img_icon);
        emptyText = (TextView) container.findViewById(R.id.text_message);
        loadingLayout = (LinearLayout) container.findViewById(R.id.layout_loading);
    }

    /**
     * Tints the icon with the grey text colour before showing the empty view.
     */
    private void showEmptyState(int iconRes, int textRes) {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), iconRes, R.color.grey_text));
        emptyText.setText(textRes);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState() {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void refreshActionBarTitle() {

        String title;
        // For example, a base title "Add members" with three ids selected becomes "Add members
        // (3)"; with none selected the base title is shown unchanged.
        if (selectedContactIds != null && selectedContactIds.size() > 0) {
            title = getActionBarTitle() + " (" + selectedContactIds.size() + ")";
        } else {
            title = getActionBarTitle();
        }
        updateActionBarTitle(title);
    }

    // Options menu creation
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_contact_picker, menu);
    }

    // Options menu preparation
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu call, and searchActive decides which action bar
        // layout to build.
        super.onPrepareOptionsMenu(menu);

        // Forward verification just after fragment on top
        if (viewReady && isAdded()) {

            // Get some fields
            ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

            // Alter some menu items and action bar
            if (searchActive) {
                enterSearchMode(actionBar, menu);
            } else {
                // Leaving search clears the query and the filter and hides the keyboard, then
                // restores the normal bar.
                resetSearch();
                styleActionBar();
            }
        }
    }

    /**
     * Restores the up arrow, the title and the brand background, and turns off the custom search
     * view.
     */
    private void styleActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(getContext(), R.color.brand_primary)));
        }
    }

    // Options menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Only sets the flag; the search UI itself is built in onPrepareOptionsMenu once the menu
        // is invalidated.
        if (itemId == R.id.action_search) {
            searchActive = true;
            getActivity().invalidateOptionsMenu();
            return true;
        } else if (itemId == R.id.action_done) {
            // Both outcomes of confirmSelection finish the activity, so this returns true either
            // way.
            confirmSelection();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a new search bar each time it is called and rebinds the three search fields to it.
     */
    private View createSearchView() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar_contact_picker_search, null, false);

        // Setup the needed fields
        searchInput = (EditText) view.findViewById(R.id.search_input);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        clearButton = (ImageButton) view.findViewById(R.id.clear_button);

        // Add contact input listener
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Get the current text
                String term = searchInput.getText().toString().trim();

                // Filter the adapter
                adapter.getFilter().filter(term);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Exit search mode when clicked back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit path as the back key: the flag is cleared and the next menu pass
                // restores the normal bar.
                searchActive = false;
                getActivity().invalidateOptionsMenu();
            }
        });

        // Reset text when clicked clear button
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which then filters with an empty term.
                searchInput.setText("");
            }
        });

        return view;
    }

    /**
     * Called on every menu preparation while searchActive is true, so each pass rebuilds the
     * custom view and clears the query.
     */
    private void enterSearchMode(ActionBar actionBar, Menu menu) {
        // Hide menu items
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_done).setVisible(false);

        // Modify action bar style
        Drawable transparentBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.actionbar_background_transparent, null);

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(transparentBackground);

        actionBar.show();
        View contactSearchView = createSearchView();
        // Sets a horizontal padding of minus 5 dp, converted to pixels, on each side of the custom
        // view.
        contactSearchView.setPadding((int) ViewUtils.dpToPixels(getActivity(), -5), 0, (int) ViewUtils.dpToPixels(getActivity(), -5), 0);
        actionBar.setCustomView(contactSearchView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // Show keyboard
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                ((BaseActivity) getActivity()).showKeyboard(searchInput);
            }
        }, 100);

        // Reset display
        searchInput.setText("");
        adapter.getFilter().filter("");

        // Scroll to the first position
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        }, 100);
    }

    /**
     * Also runs on the first non-search menu pass; until search has been opened, searchInput is
     * null and only the filter is reset.
     */
    private void resetSearch() {

        if (searchInput != null) {
            searchInput.setText("");
            // Posted to the handler, so the keyboard is hidden after the current pass; the check
            // guards against the fragment having lost its activity by then.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Safe guard if the main activity does not exist anymore (activity destroyed)
                    if (getActivity() == null) {
                        return;
                    }

                    if (getActivity().getCurrentFocus() != null) {
                        hideKeyboard(getActivity().getCurrentFocus());
                    }
                }
            });
        }

        adapter.getFilter().filter("");
    }

    // View creation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_contact_picker, container, false);

        // Setup the needed views
        setupListView(view);
        bindEmptyViews(view);

        return view;
    }

    // View created
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set view ready flag
        viewReady = true;

        // Set an observer to show the empty state when adapters contains no users
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }

            @Override
            public void onChanged() {
                super.onChanged();

                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    if (adapter.getCount() > 0) {
                        hideEmptyState();
                    } else {
                        showEmptyState(R.drawable.ic_contacts_24dp, R.string.no_contact_found);
                    }
                }
            }
        });
    }

    // Instance state saving
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the list type and the filter ids are written; the same keys are read back in
        // onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_TYPE_EXTRA, listType);
        if (filterContactIds != null) {
            outState.putIntegerArrayList(FILTER_IDS_EXTRA, filterContactIds);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While search is active, back leaves search instead of the screen and consumes the event
        // by returning true.
        if (searchActive) {
            searchActive = false;
            getActivity().invalidateOptionsMenu();
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * On resume is used here to get the list at first time.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared after the task starts, so later resumes keep the current list.
        if (firstLoad) {
            loadContacts();
            firstLoad = false;
        }
    }

    private void confirmSelection() {
        // With nothing selected, the activity finishes without calling setResult, so the caller
        // gets the default RESULT_CANCELED and no ids.
        if (selectedContactIds != null && selectedContactIds.size() > 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SELECTED_IDS_RESULT, selectedContactIds);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        } else {
            getActivity().finish();
        }
    }

    private void loadContacts() {
        new ContactLoadTask().execute();
    }

    /**
     * An inner class, so it reads the fragment's fields directly. onPreExecute and onPostExecute
     * run on the UI thread, and doInBackground runs loadItems off it.
     */
    class ContactLoadTask extends AsyncTask<Void, Void, ArrayList<UserItem>> {

        @Override
        protected void onPreExecute() {
            if (loadingPending) {
                showLoading();
                loadingPending = false;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<UserItem> contactMapEntries) {
            showItems(contactMapEntries);
        }

        @Override
        protected ArrayList<UserItem> doInBackground(Void... voids) {
            return loadItems(voids);
        }

        /**
         * The resulting contacts will be composed of the {@link UserItem} object required by
         * the contact adapter.
         */
        protected ArrayList<UserItem> loadItems(Void... voids) {
            // adminIds is a copy of the keys of the network map for the current session's id.
            try {
                // Get contacts from database
                ArrayList<Integer> adminIds = new ArrayList<>(
                        ((AbstractMap<Integer, ?>) getTeamworkApplication().getContactStore().getNetworkMap(
                                contactRepository.getTbId())).keySet());

                // Generate the User list using the factory
                if (listType == LIST_TYPE_ONE) {
                    // Every branch passes the same arguments, ending in true; only the
                    // ContactListFactory method chosen by listType differs.
                    return ContactListFactory.listUsers(contactRepository,
                            getTeamworkApplication().getSessionStore(),
                            getTeamworkApplication().getContactStore(),
                            getTeamworkApplication().getMessageStore(),
                            adminIds, filterContactIds, true);
                } else if (listType == LIST_TYPE_TWO) {
                    return ContactListFactory.listUsersByNetwork(contactRepository,
                            getTeamworkApplication().getSessionStore(),
                            getTeamworkApplication().getContactStore(),
                            getTeamworkApplication().getMessageStore(),
                            adminIds, filterContactIds, true);
                } else if (listType == LIST_TYPE_THREE) {
                    return ContactListFactory.listVisibleUsers(contactRepository,
                            getTeamworkApplication().getSessionStore(),
                            getTeamworkApplication().getContactStore(),
                            getTeamworkApplication().getMessageStore(),
                            adminIds, filterContactIds, true);
                } else {
                    // Unknown types fall back to the first list type
                    return ContactListFactory.listUsers(contactRepository,
                            getTeamworkApplication().getSessionStore(),
                            getTeamworkApplication().getContactStore(),
                            getTeamworkApplication().getMessageStore(),
                            adminIds, filterContactIds, true);
                }
            } catch (Exception e) {
                // Any failure is printed and null is returned, which showItems treats as "keep the
                // current list".
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Hides the loading layout first, so the observer triggered by the notify below can judge
         * the empty state. A null result leaves items unchanged and sends no notify.
         */
        protected void showItems(ArrayList<UserItem> result) {

            try {
                // Hide loading layout
                hideLoading();

                // Keep the current list when loading failed
                if (result != null) {

                    // Get lists
                    items = result;

                    // Apply the contact list initially found to the adapter
                    adapter.setContacts(items);

                    // Notify adapter change
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
