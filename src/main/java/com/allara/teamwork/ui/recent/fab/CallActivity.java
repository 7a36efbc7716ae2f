/*
 * Hosts a two-tab pager, holding a recent-event page and a call list page, under an action bar
 * that can switch into a search field. The search menu item and the close button only set or clear
 * searchActive and call invalidateOptionsMenu(). onPrepareOptionsMenu then either installs the
 * search view or restores the plain blue bar. Every text change in the search field is trimmed and
 * passed by filterPages to whichever page fragments the adapter currently holds. The initialized
 * flag is set at the end of setupViewPager, and until then menu passes leave the bar and pager
 * alone.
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

import java.util.Arrays;
import java.util.List;

import unnamed.ViewUtils;

public class CallActivity extends BaseActivity
{
    private TabLayout tabLayout;

    /**
     * Stays false until setupViewPager finishes. While it is false, onPrepareOptionsMenu leaves
     * the bar as setupActionBar4 configured it.
     */
    private boolean initialized;
    /**
     * The bar mode wanted on the next menu pass. The search menu item sets it to true and the
     * close button sets it to false.
     */
    private boolean searchActive;
    /**
     * Points at the search view inflated most recently. It is null until the first search, which
     * hideSearchBar checks.
     */
    private EditText searchInput;
    private ImageButton closeSearchButton;
    private ImageButton clearSearchButton;

    private ViewPager viewPager;
    private CallPagerAdapter pagerAdapter;

    /**
     * Handler for the thread that constructs the activity, the main thread. It defers focus and
     * keyboard work until the current menu pass has returned.
     */
    private Handler handler8 = new Handler();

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

        // Before initialized is set, the pager adapter's pages and the tab views may not exist
        // yet, so the search logic is skipped.
        if (initialized) {
            ActionBar bar = getSupportActionBar();
            if (searchActive) {
                showSearchBar(bar, menu);
            } else {
                // Leaving search clears the query so both pages are refiltered with the empty
                // string. It then puts back the blue bar with its title and up button.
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
            // Only flips the flag. The bar is rebuilt when the menu is prepared again, which
            // invalidateOptionsMenu() is called to trigger.
            searchActive = true;
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call inflates a new search view and rebinds searchInput and both buttons to it. The
     * fields and listeners therefore always belong to the view currently in the bar.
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
                // Reads the field rather than charSequence and trims it. For example, "  ann "
                // filters by "ann", and a query of only spaces becomes the empty string.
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
                // Clearing the flag is enough. The next menu pass, requested here, calls
                // hideSearchBar and then setupActionBar.
                searchActive = false;
                invalidateOptionsMenu();
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text fires onTextChanged above, which refilters both pages with the
                // empty string.
                searchInput.setText("");
            }
        });

        return customActionBarView;
    }

    /**
     * Runs on every menu pass while searchActive is true. It hides the search menu item, makes the
     * bar translucent and swaps in a newly inflated search view.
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
        customNav.setPadding((int) ViewUtils.dpToPixels(this, -5), 0, (int) ViewUtils.dpToPixels(this, -5), 0);
        bar.setCustomView(customNav, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // Focus and the keyboard are requested 100 ms later on the main thread. By then this menu
        // pass has returned and the new view is already set in the bar.
        handler8.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                showKeyboard(searchInput);
            }
        }, 100);

        // Each pass starts from an empty query. setText("") also fires the watcher, so the pages
        // are reset both here and by the explicit call.
        searchInput.setText("");
        filterPages("");

    }

    /**
     * Also runs on the first normal menu pass, before any search view exists. In that case
     * searchInput is null, so text clearing and keyboard hiding are skipped, but filterPages("")
     * still resets both pages.
     */
    private void hideSearchBar() {
        if (searchInput != null) {
            searchInput.setText("");
            // Posted so the keyboard is hidden from whatever view holds focus once the current
            // menu pass ends.
            handler8.post(new Runnable() {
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

    /**
     * Pages are looked up in the adapter's cache, which holds only fragments the pager has
     * instantiated and not yet destroyed. A missing page is skipped, and the instanceof checks
     * also reject null.
     */
    private void filterPages(String searchTerm) {
        if (pagerAdapter.getFragment(0) != null&& pagerAdapter.getFragment(0) instanceof RecentEventFragment) {
            ((RecentEventFragment) pagerAdapter.getFragment(0)).filterEvents(searchTerm);
        }

        if (pagerAdapter.getFragment(1) != null&& pagerAdapter.getFragment(1) instanceof CallListFragment) {
            ((CallListFragment) pagerAdapter.getFragment(1)).filterCalls(searchTerm);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        // Built before setupViewPager attaches it and before any filterPages call. Its titles are
        // read from the activity's resources at construction.
        pagerAdapter = new CallPagerAdapter(getSupportFragmentManager());

        setupActionBar4();
        setupViewPager();
    }

    /**
     * Used once at creation to set the title and up button and to remove the bar's elevation.
     * Later restorations go through setupActionBar.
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
     * Undoes showSearchBar by turning the custom view off and restoring the blue background, the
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

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // With two pages and a limit of one, the page next to the current one is kept alive, so
        // both fragments stay reachable for filtering.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.white_70), ContextCompat.getColor(this, R.color.white_primary));

        ViewCompat.setElevation((View) tabLayout , (float) this.getResources().getDimensionPixelSize(R.dimen.elevation_toolbar));
        tabLayout.setupWithViewPager(viewPager);

        // Set last, so that menu passes start acting on the bar only after the pager and tabs
        // exist.
        initialized = true;
    }

    /**
     * Two fixed pages whose live fragments are tracked by position, so the activity can reach them
     * for filtering.
     */
    public class CallPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Built from activity strings when the adapter is constructed. Its two entries fix
         * getCount at 2.
         */
        private List<String> titles = Arrays.asList(getString(R.string.common_history), getString(R.string.main_tab_contacts));

        SparseArray<Fragment> fragmentCache = new SparseArray<>();

        public CallPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the recent-event page, and any other position gives the call list.
            if (position == 0) {
                return RecentEventFragment.newInstance(getString(R.string.common_all_messages));
            } else {
                return CallListFragment.newInstance(getString(R.string.common_all_messages));
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment may be restored by the manager instead of newly created, so it is
            // cached here rather than in getItem(int).
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the superclass destroys the fragment, so getFragment
            // returns null instead of a dead fragment.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // -1 is PagerAdapter.POSITION_UNCHANGED and -2 is POSITION_NONE. On
            // notifyDataSetChanged(), POSITION_NONE makes the pager remove that page and rebuild
            // it.
            if (titles.contains(object)) {
                // position unchanged
                return -1;
            } else {
                // no longer present
                return -2;
            }
        }

        /**
         * Returns null for any position that is not currently instantiated.
         */
        public Fragment getFragment(int position) {
            return fragmentCache.get(position);
        }
    }
}
