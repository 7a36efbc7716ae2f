package com.allara.teamwork.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.contact.ContactListFragment;
import com.allara.teamwork.ui.module.blast2.HABWebViewFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ApiHelper;
import unnamed.ApiResponseParser2;
import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.BaseAPIResponse;
import unnamed.ConnectionProfile;
import unnamed.DeepLinkHandler;
import unnamed.ModuleNames;
import unnamed.OnIndexSelectedListener;
import unnamed.RecentConversationsFragment;
import unnamed.SessionStore;
import unnamed.UrlBuilder;
import unnamed.WorkRequest;

/**
 * The launcher and main screen. It hosts the main sections, chosen with EXTRA_SECTION, runs the
 * deep link given as EXTRA_DEEP_LINK_NAVIGATION and opens the screen given as
 * EXTRA_REDIRECT_INTENT. refresh() counts the workflows waiting for the user's response and
 * reports the count to the listeners added with addOnIndexSelectedListener.
 */
public class MainActivity extends BaseActivity {

    public static final String SECTION_RECENTS = "RECENTS";
    public static final String SECTION_HOME = "HOME";
    public static final String SECTION_CONTACTS = "CONTACTS";

    /**
     * Sections in tab order; a section named in EXTRA_SECTION that is not hosted here (NOTICE:
     * NoticeFragment only runs inside NoticeActivity) opens the first one.
     */
    private static final String[] SECTIONS = {SECTION_RECENTS, SECTION_HOME, SECTION_CONTACTS};

    private static final String STATE_SECTION = "STATE_SECTION";

    private final CopyOnWriteArrayList<OnIndexSelectedListener> indexListeners = new CopyOnWriteArrayList<>();
    private TabLayout tabs;
    private String currentSection;
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRedirected || isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);

        tabs = findViewById(R.id.main_tabs);
        for (String section : SECTIONS) {
            tabs.addTab(tabs.newTab().setText(getSectionTitle(section)).setTag(section), false);
        }
        tabs.setVisibility(SECTIONS.length > 1 ? View.VISIBLE : View.GONE);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSection((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (savedInstanceState != null) {
            selectSection(savedInstanceState.getString(STATE_SECTION));
        } else {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (tabs != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SECTION, currentSection);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = currentSection != null ? getSupportFragmentManager().findFragmentByTag(currentSection) : null;
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private void handleIntent(Intent intent) {
        selectSection(intent.getStringExtra("EXTRA_SECTION"));

        Intent redirect = intent.getParcelableExtra("EXTRA_REDIRECT_INTENT");
        if (redirect != null) {
            intent.removeExtra("EXTRA_REDIRECT_INTENT");
            // A redirect back to this screen only carries its section and deep link.
            if (redirect.getComponent() != null && MainActivity.class.getName().equals(redirect.getComponent().getClassName())) {
                handleIntent(redirect);
            } else {
                startActivity(redirect);
            }
        }

        String deepLink = intent.getStringExtra("EXTRA_DEEP_LINK_NAVIGATION");
        if (!TextUtils.isEmpty(deepLink)) {
            intent.removeExtra("EXTRA_DEEP_LINK_NAVIGATION");
            // The link's host is the account it was made for; links of other accounts are not
            // opened in this session.
            ConnectionProfile session = SessionStore.getCurrentSessionInfo(getApplicationContext());
            if (session != null && DeepLinkHandler.parseHostId(deepLink) == session.getTbId()) {
                DeepLinkHandler.handleDeepLink(getTeamworkApp(), deepLink);
            }
        }
    }

    private void selectSection(String section) {
        int index = 0;
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(section)) {
                index = i;
            }
        }
        TabLayout.Tab tab = tabs.getTabAt(index);
        if (tab.isSelected()) {
            showSection(SECTIONS[index]);
        } else {
            tab.select();
        }
    }

    /**
     * Each section's fragment is kept, detached, while another section shows.
     */
    private void showSection(String section) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (String name : SECTIONS) {
            Fragment fragment = fragmentManager.findFragmentByTag(name);
            if (name.equals(section)) {
                if (fragment == null) {
                    transaction.add(R.id.main_container, createSection(name), name);
                } else {
                    transaction.attach(fragment);
                }
            } else if (fragment != null) {
                transaction.detach(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        currentSection = section;
    }

    private Fragment createSection(String section) {
        switch (section) {
            case SECTION_HOME:
                return HABWebViewFragment.newInstance(getSectionTitle(section), ApiUrls.getHybridHomeUrl(), null,
                        UrlBuilder.buildWebParams(getApplicationContext()),
                        UrlBuilder.buildHeaderParams(SessionStore.getCurrentSessionInfo(getApplicationContext())), false);
            case SECTION_CONTACTS:
                return ContactListFragment.newInstance(getSectionTitle(section), 0);
            default:
                return RecentConversationsFragment.newInstance(getSectionTitle(section));
        }
    }

    private String getSectionTitle(String section) {
        switch (section) {
            case SECTION_HOME:
                return getString(R.string.main_tab_home);
            case SECTION_CONTACTS:
                return getString(R.string.main_tab_contacts);
            default:
                return getString(R.string.main_tab_recents);
        }
    }

    public void addOnIndexSelectedListener(OnIndexSelectedListener listener) {
        if (listener != null && !indexListeners.contains(listener)) {
            indexListeners.add(listener);
        }
    }

    public void removeOnIndexSelectedListener(OnIndexSelectedListener listener) {
        indexListeners.remove(listener);
    }

    /**
     * Reloads the count of workflows that wait for the user's response, when the account has the
     * workflow module. A refresh already running is not repeated.
     */
    public void refresh() {
        ConnectionProfile session = SessionStore.getCurrentSessionInfo(getApplicationContext());
        if (session == null || refreshing) {
            return;
        }
        AppConfig appConfig = getTeamworkApp().getSessionStore().getApplicationConfig(session.getTbId());
        if (appConfig == null || !AppSettings.getAvailableModules(appConfig).contains(ModuleNames.workflowModule)) {
            return;
        }
        new WorkflowCountTask(session).execute();
    }

    class WorkflowCountTask extends AsyncTask<Void, Void, Integer> {
        private final ConnectionProfile session;

        WorkflowCountTask(ConnectionProfile session) {
            this.session = session;
        }

        @Override
        protected void onPreExecute() {
            refreshing = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            HashMap<String, String> data = new HashMap<>();
            data.put("appKey", session.getAppKey());
            data.put("appToken", session.getTokenValue());
            data.put("filter", "respond");
            BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl(ApiUrls.WORKFLOW_LIST), data);
            if (response == null || !response.isSuccess()) {
                return null;
            }
            ArrayList<WorkRequest> requests = ApiResponseParser2.parseRemoteItems(response.getData());
            int count = 0;
            if (requests != null) {
                for (WorkRequest request : requests) {
                    if (request.isRequireAction()) {
                        count++;
                    }
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer count) {
            refreshing = false;
            if (count == null || isFinishing()) {
                return;
            }
            for (OnIndexSelectedListener listener : indexListeners) {
                listener.onIndexSelected(count);
            }
        }
    }
}
