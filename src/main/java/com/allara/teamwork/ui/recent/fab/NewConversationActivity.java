/*
 * Starts a new conversation from a two-tab pager of people and groups, under an action bar that
 * can switch into a search field. The activity implements the contact and member selection
 * listeners, and each selection opens a chat for the chosen target's tbId. The search and close
 * buttons only flip searchActive and invalidate the menu. onPrepareOptionsMenu then installs the
 * search view or restores the plain bar. Each text change is trimmed and passed by filterPages to
 * whichever page fragments the adapter holds, and the initialized flag keeps menu passes inert
 * until setupViewPager has run.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.contact.SingleContactPickerFragment;
import com.allara.teamwork.ui.contact.ContactSelectListener;
import com.allara.teamwork.ui.group.GroupMembersFragment;
import com.allara.teamwork.ui.group.OnMemberSelectedListener;

import java.util.Arrays;
import java.util.List;

import unnamed.GroupItem;
import unnamed.IntentHelper;
import unnamed.UserItem;
import unnamed.ViewUtils;

public class NewConversationActivity extends BaseActivity implements ContactSelectListener, OnMemberSelectedListener
{
    private TabLayout tabLayout;

    /**
     * Stays false until setupViewPager ends, so early menu passes do not touch the bar.
     */
    private boolean initialized;
    /**
     * Read on every menu pass to choose between the search bar and the normal bar.
     */
    private boolean searchActive;
    /**
     * Points at the search view inflated most recently. It is null before the first search.
     */
    private EditText searchInput;
    private ImageButton closeSearchButton;
    private ImageButton clearSearchButton;

    private ViewPager viewPager;
    private NewConversationPagerAdapter pagerAdapter;

    private Handler handler9 = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Guards menu passes that run before the pager and tabs are built.
        if (initialized) {
            ActionBar bar = getSupportActionBar();
            if (searchActive) {
                showSearchBar(bar, menu);
            } else {
                // Ending search resets both page filters, then restores the bar's title, up button
                // and blue background.
                hideSearchBar();
                setupActionBar();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if (i == android.R.id.home){
            finish();
            return true;
        }
        else if (i == R.id.action_search) {
            // Only flips the flag. The bar is swapped when the menu is prepared again after invalidateOptionsMenu().
            searchActive = true;
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a chat with the contact's tbId, passing false as the fourth argument. It is posted so
     * it runs after the selection callback has returned.
     */
    @Override
    public void onContactSelected(final UserItem contact)
    {
        handler9.post(new Runnable() {
            @Override
            public void run() {
                IntentHelper.openChat(NewConversationActivity.this, getTeamworkApp(), contact.getContact().getTbId(), false, null, true);
            }
        });
    }

    @Override
    public void onMemberSelected(final GroupItem group) {
        handler9.post(new Runnable() {
            @Override
            public void run() {
                // Differs from onContactSelected only in passing the group's tbId and true as the
                // fourth argument.
                IntentHelper.openChat(NewConversationActivity.this, getTeamworkApp(), group.getGroup().getTbId(), true, null, true);
            }
        });
    }

    /**
     * Each call inflates a fresh search view and rebinds searchInput and both buttons to it. The
     * fields and listeners therefore follow the view currently in the bar.
     */
    private View getActivityTitle2()
    {
        @SuppressWarnings(value = "ConstantConditions")
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings(value = "ConstantConditions")
        final View customActionBarView = inflater.inflate(R.layout.actionbar_custom_search, null, false);

        searchInput = customActionBarView.findViewById(R.id.searchInput);
        searchInput.setHint(R.string.common_search);

        closeSearchButton = customActionBarView.findViewById(R.id.closeSearchButton);
        clearSearchButton = customActionBarView.findViewById(R.id.clearSearchButton);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Takes the trimmed text from the field itself, so "  team " filters by "team".
                String searchTerm = searchInput.getText().toString().trim();
                filterPages(searchTerm);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next menu pass, requested here, sees the flag as false and tears the search
                // view down.
                searchActive = false;
                invalidateOptionsMenu();
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged, which refilters both pages with the empty
                // string.
                searchInput.setText("");
            }
        });

        return customActionBarView;
    }

    /**
     * Runs on every menu pass while searchActive is true. It hides the search item, makes the bar
     * translucent and swaps in a newly inflated search view.
     */
    private void showSearchBar(ActionBar bar, Menu menu) {
        MenuItem item1 = menu.findItem(R.id.action_search);
        item1.setVisible(false);

        Resources resources = getResources();
        Drawable whiteOpacity50 = ResourcesCompat.getDrawable(resources, R.drawable.transparent_50, null);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setBackgroundDrawable(whiteOpacity50);

        bar.show();
        final View customNav = getActivityTitle2();
        customNav.setPadding((int)ViewUtils.dpToPixels(this, -5), 0, (int)ViewUtils.dpToPixels(this, -5), 0);
        bar.setCustomView(customNav, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // Deferred by 100 ms so the focus and keyboard requests come after this menu pass ends,
        // once the new view is in the bar.
        handler9.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                showKeyboard(searchInput);
            }
        }, 100);

        // Each pass starts from an empty query. The watcher and the explicit call both reset the
        // pages.
        searchInput.setText("");
        filterPages("");

    }

    /**
     * Also runs on the first normal menu pass, before any search view has been inflated. In that
     * case only filterPages("") does anything.
     */
    private void hideSearchBar() {
        if (searchInput != null) {
            searchInput.setText("");
            // Posted so the keyboard is hidden from whichever view holds focus once this pass
            // ends.
            handler9.post(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentFocus() != null) {
                        hideKeyboard(getCurrentFocus());
                    }
                }
            });
        }

        filterPages("");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_conversation);

        // Built before setupViewPager attaches it and before any filterPages call. Its titles are
        // read from resources at construction.
        pagerAdapter = new NewConversationPagerAdapter(getSupportFragmentManager());

        setupActionBar4();
        setupViewPager();
    }

    /**
     * First-time bar setup: title, up button and no elevation. Later restorations go through
     * setupActionBar.
     */
    private void setupActionBar4() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(true);

            String activityTitle = getString(R.string.common_new_conversation);
            bar.setTitle(activityTitle);
            bar.setElevation(0f);
        }
    }

    /**
     * Reverses showSearchBar by turning the custom view off and restoring the blue background, the
     * title and the up button.
     */
    @Override
    public void setupActionBar() {

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayShowCustomEnabled(false);
            bar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.blue_primary)));
        }
    }

    /**
     * Only pages the adapter has cached are filtered. An absent page is skipped, and instanceof
     * also rules out null.
     */
    private void filterPages(String searchTerm) {
        if (pagerAdapter.getFragment(0) != null && pagerAdapter.getFragment(0) instanceof SingleContactPickerFragment) {
            ((SingleContactPickerFragment) pagerAdapter.getFragment(0)).filterContacts(searchTerm);
        }

        if (pagerAdapter.getFragment(1) != null && pagerAdapter.getFragment(1) instanceof GroupMembersFragment) {
            ((GroupMembersFragment) pagerAdapter.getFragment(1)).filterMembers(searchTerm);
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of one keeps the neighbouring page alive, so with two pages both stay reachable
        // for filtering.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.white_70), ContextCompat.getColor(this, R.color.white_primary));

        ViewCompat.setElevation((View) tabLayout , (float) this.getResources().getDimensionPixelSize(R.dimen.elevation_toolbar));
        tabLayout.setupWithViewPager(viewPager);

        // Set last, so that menu passes act on the bar only once the pager and tabs exist.
        initialized = true;
    }

    /**
     * Two fixed pages, people and groups, whose live fragments are cached by position for
     * filterPages.
     */
    public class NewConversationPagerAdapter extends FragmentStatePagerAdapter
    {
        private List<String> titles = Arrays.asList(getString(R.string.events_filter_people), getString(R.string.tab_groups));

        SparseArray<Fragment> fragmentCache = new SparseArray<>();

        public NewConversationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the single-contact picker, and any other position gives the group
            // list.
            if (position == 0) {
                return SingleContactPickerFragment.newInstance(getString(R.string.common_new_conversation), 3);
            } else {
                return GroupMembersFragment.newInstance(getString(R.string.common_new_conversation));
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment may already exist or be restored from the manager's saved state instead
            // of coming from getItem. It is cached here because both paths pass through this
            // method.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the superclass destroys the fragment, so getFragment
            // yields null rather than a dead fragment.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // -1 is PagerAdapter.POSITION_UNCHANGED and -2 is POSITION_NONE.
            if (titles.contains(object)) {
                // position unchanged
                return -1;
            } else {
                // no longer present
                return -2;
            }
        }

        /**
         * Returns null for any page that is not currently instantiated.
         */
        public Fragment getFragment(int position) {
            return fragmentCache.get(position);
        }
    }
}
