/*
 * Screen that fetches the organization's info from the server and shows it as a grid: an optional
 * full-width header followed by one cell per unit. onCreate builds the adapter over the activity's
 * items list and a GridLayoutManager whose column count depends on screen width, then attaches
 * both to the RecyclerView. Each onStart runs LoadSchoolInfoTask, which posts the session's app
 * key and token in the background and, back on the UI thread, rebuilds items and notifies the
 * adapter. Tapping a unit opens a web view on that unit's description URL with its name as title.
 */
package com.allara.teamwork.ui.module.organization;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import unnamed.ApiResponseParser2;
import unnamed.ApiUrls;
import unnamed.ConnectionProfile;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import unnamed.IntentHelper;
import unnamed.SessionStore;
import unnamed.ViewUtils;

/**
 * Presents general info about the organization.
 */
public class OrganizationInfoActivity extends BaseActivity {
    /**
     * Shared by reference with the adapter and read by the click listener, so both see the list
     * showSchoolInfo rebuilds.
     */
    private ArrayList<ListItem> items;
    private OrganizationAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    /**
     * Session read once in onCreate; supplies the credentials for the request and is passed on to
     * the web view.
     */
    private ConnectionProfile userSession;
    private SchoolInfo schoolInfo;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; other menu items are not handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSession = SessionStore.getCurrentSessionInfo(getApplicationContext());

        items = new ArrayList<>();

        setContentView(R.layout.activity_organization_info);
        getActivityTitle2();

        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        int screenWidthPixels = (int) ViewUtils.dpToPixels(this, screenWidthDp);

        int imageSizePixels = getResources().getDimensionPixelSize(R.dimen.image_width);
        int imageSpacingPixels = getResources().getDimensionPixelSize(R.dimen.listing_padding_horizontal);
        // Columns are how many image cells, each with spacing on both sides, fit across the
        // screen. Example: 1080 px wide, 200 px images, 20 px spacing gives 1080 / 240 = 4. A cell
        // wider than the screen still gets 1 column.
        int colCount = Math.max(1, screenWidthPixels / (imageSizePixels + (imageSpacingPixels * 2)));

        // The adapter gets the same items list, so later changes to it show up after
        // notifyDataSetChanged.
        adapter = new OrganizationAdapter(this, items, imageSizePixels);
        adapter.setOnItemClickListener(new OrganizationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ListItem li = items.get(position);
                if (li instanceof UnitItem) {
                    SchoolInfo.SchoolUnit unit = ((UnitItem) li).getUnit();

                    // The unit's name in the default language is the page title, and its
                    // description in that language is the URL that opens.
                    String title = unit.getNames().get(getString(R.string.default_language));
                    String url = unit.getDescriptions().get(getString(R.string.default_language));

                    IntentHelper.openWebView(OrganizationInfoActivity.this, userSession, url, title, null, null);
                }
            }
        });
        layoutManager = new GridLayoutManager(this, colCount);
        // A header takes every column, so it sits alone on its row, while each unit takes one
        // column; with 4 columns a header fills one row and units run 4 per row below it.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == OrganizationAdapter.TYPE_HEADER ? layoutManager.getSpanCount() :  1;
            }
        });

        // Runs last because it attaches layoutManager and adapter, which must already exist.
        setupRecyclerView();
    }



    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen refetches and redraws the list.
        loadSchoolInfo();
    }

    private void getActivityTitle2() {
        if (getToolbar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            setActionBarTitle(getString(R.string.title_organization));
        }
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.list_units);
        RecyclerView.ItemAnimator ia = recyclerView.getItemAnimator();
        // With change animations off, rebound cells do not cross-fade when items change.
        if (ia instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) ia).setSupportsChangeAnimations(false);
        }

        recyclerView.setItemAnimator(ia);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void loadSchoolInfo() {
        new LoadSchoolInfoTask().execute();
    }

    private class LoadSchoolInfoTask extends AsyncTask<String, Integer, SchoolInfo> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected SchoolInfo doInBackground(String... params) {
            // The session's app key and token are sent as POST parameters to the school info
            // endpoint.
            Map<String, String> postParams = new HashMap<>();
            postParams.put("appKey", userSession.getAppKey());
            postParams.put("appToken", userSession.getTokenValue());
            String postUrl = ApiUrls.buildUrl("organization/api/school/info");

            BaseAPIResponse response = ApiHelper.post(postUrl, postParams);
            // A missing or unsuccessful response yields null, which leaves the current list as it
            // is.
            if (response != null && response.isSuccess()) {
                return ApiResponseParser2.parseOrganization(response.getData());
            }

            return null;
        }

        @Override
        protected void onPostExecute(SchoolInfo result) {
            // onPostExecute runs on the UI thread, so items and the adapter are changed there
            // rather than in doInBackground.
            showSchoolInfo(result);
        }

        protected void showSchoolInfo(SchoolInfo schoolResults) {
            hideProgress();
            if (schoolResults != null) {
                schoolInfo = schoolResults;
                // Clearing first keeps repeated loads, one per onStart, from appending duplicates.
                items.clear();

                // The header entry exists only when a description is present, so otherwise
                // position 0 is a unit.
                if (!TextUtils.isEmpty(schoolInfo.getDescription())) {
                    items.add(new HeaderItem(schoolInfo.getDescription()));
                }

                if (schoolInfo.getUnits() != null && schoolInfo.getUnits().size() > 0) {
                    for (SchoolInfo.SchoolUnit unit : schoolInfo.getUnits()) {
                        items.add(new UnitItem(unit));
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    }
}
