package com.allara.teamwork.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.contact.ContactListFragment;
import com.allara.teamwork.ui.module.blast2.HABWebViewFragment;
import com.allara.teamwork.ui.module.notice.NoticeActivity;
import com.allara.teamwork.ui.module.organization.OrganizationInfoActivity;
import com.allara.teamwork.ui.module.payment.PaymentCenterActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;
import com.allara.teamwork.ui.setting.AboutFragment;
import com.allara.teamwork.ui.setting.MessageSettingFragment;
import com.allara.teamwork.ui.setting.account.AccountsActivity;
import com.allara.teamwork.ui.setting.notification.NotificationSettingFragment;
import com.allara.teamwork.ui.setting.storage.StorageDetailsFragment;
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
import unnamed.PaymentSettings;
import unnamed.RecentConversationsFragment;
import unnamed.SessionStore;
import unnamed.UrlBuilder;
import unnamed.WorkRequest;

/**
 * The launcher and main screen. It hosts the main sections, chosen with EXTRA_SECTION or from the
 * drawer (the settings pages), runs the deep link given as EXTRA_DEEP_LINK_NAVIGATION and opens
 * the screen given as EXTRA_REDIRECT_INTENT. The drawer, opened by the action bar's navigation
 * button, lists the account, the settings, the account's modules and the payment centre.
 * refresh() counts the workflows waiting for the user's response and reports the count to the
 * listeners added with addOnIndexSelectedListener.
 */
public class MainActivity extends BaseActivity {

    public static final String SECTION_RECENTS = "RECENTS";
    public static final String SECTION_HOME = "HOME";
    public static final String SECTION_CONTACTS = "CONTACTS";
    /** Opens NoticeActivity (NoticeFragment only runs inside it) over the first section. */
    public static final String SECTION_NOTICE = "NOTICE";
    private static final String SECTION_NOTIFICATION_SETTING = "NOTIFICATION_SETTING";
    private static final String SECTION_MESSAGE_SETTING = "MESSAGE_SETTING";
    private static final String SECTION_STORAGE = "STORAGE";
    private static final String SECTION_ABOUT = "ABOUT";

    /**
     * Sections in tab order; a section named in EXTRA_SECTION that is not hosted here opens the
     * first one.
     */
    private static final String[] SECTIONS = {SECTION_RECENTS, SECTION_HOME, SECTION_CONTACTS};

    private static final String STATE_SECTION = "STATE_SECTION";

    private final CopyOnWriteArrayList<OnIndexSelectedListener> indexListeners = new CopyOnWriteArrayList<>();
    private TabLayout tabs;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private String currentSection;
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRedirected || isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                refreshDrawer();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
        refreshDrawer();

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
                showSection((String) tab.getTag());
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            refreshDrawer();
        }
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        Fragment fragment = currentSection != null ? getSupportFragmentManager().findFragmentByTag(currentSection) : null;
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        // A settings page returns to the selected tab's section.
        if (tabs != null && currentSection != null && !currentSection.equals(tabs.getTabAt(tabs.getSelectedTabPosition()).getTag())) {
            showSection((String) tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());
            return;
        }
        super.onBackPressed();
    }

    /**
     * Fills the drawer: the account, the settings pages, the modules the account's configuration
     * lists and, where its payment settings show balance and top-up, the payment centre.
     */
    private void refreshDrawer() {
        LinearLayout drawer = findViewById(R.id.drawer_container);
        drawer.removeAllViews();
        addDrawerEntry(drawer, R.string.setting_accounts_title, new Intent(this, AccountsActivity.class), null);
        addDrawerEntry(drawer, R.string.drawer_notification_setting, null, SECTION_NOTIFICATION_SETTING);
        addDrawerEntry(drawer, R.string.drawer_message_setting, null, SECTION_MESSAGE_SETTING);
        addDrawerEntry(drawer, R.string.drawer_storage, null, SECTION_STORAGE);
        addDrawerEntry(drawer, R.string.drawer_about, null, SECTION_ABOUT);
        ConnectionProfile session = SessionStore.getCurrentSessionInfo(getApplicationContext());
        AppConfig appConfig = session != null ? getTeamworkApp().getSessionStore().getApplicationConfig(session.getTbId()) : null;
        ArrayList<String> modules = appConfig != null ? AppSettings.getAvailableModules(appConfig) : new ArrayList<String>();
        if (modules.contains(ModuleNames.noticeModule)) {
            addDrawerEntry(drawer, R.string.menu_notice, new Intent(this, NoticeActivity.class), null);
        }
        if (modules.contains(ModuleNames.organizationModule)) {
            addDrawerEntry(drawer, R.string.title_organization, new Intent(this, OrganizationInfoActivity.class), null);
        }
        if (modules.contains(ModuleNames.workflowModule)) {
            addDrawerEntry(drawer, R.string.recent_menu_workflow, new Intent(this, WorkflowListActivity.class), null);
        }
        PaymentSettings payment = session != null ? getTeamworkApp().getCacheStore().getPaymentConfig(session.getTbId()) : null;
        if (payment != null && payment.isDisplayBalanceAndTopup()) {
            addDrawerEntry(drawer, R.string.payment_title, new Intent(this, PaymentCenterActivity.class), null);
        }
    }

    /** A drawer row that opens the screen, or shows the section here; either closes the drawer. */
    private void addDrawerEntry(LinearLayout drawer, int title, final Intent screen, final String section) {
        TextView entry = (TextView) getLayoutInflater().inflate(R.layout.holder_drawer_entry, drawer, false);
        entry.setText(title);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                if (screen != null) {
                    startActivity(screen);
                } else {
                    showSection(section);
                }
            }
        });
        drawer.addView(entry);
    }

    private void handleIntent(Intent intent) {
        selectSection(intent.getStringExtra("EXTRA_SECTION"));
        // A notice push's deep link opens NoticeActivity itself, with the notice on top.
        if (SECTION_NOTICE.equals(intent.getStringExtra("EXTRA_SECTION")) && TextUtils.isEmpty(intent.getStringExtra("EXTRA_DEEP_LINK_NAVIGATION"))) {
            startActivity(new Intent(this, NoticeActivity.class));
        }

        Intent redirect = intent.getParcelableExtra("EXTRA_REDIRECT_INTENT");
        if (redirect != null) {
            intent.removeExtra("EXTRA_REDIRECT_INTENT");
            // A redirect back to this screen only carries its section and deep link.
            if (redirect.getComponent() != null && MainActivity.class.getName().equals(redirect.getComponent().getClassName())) {
                handleIntent(redirect);
            } else if (redirect.getComponent() != null && getPackageName().equals(redirect.getComponent().getPackageName())
                    && redirect.resolveActivity(getPackageManager()) != null) {
                // Only this app's own screens are opened, and with no URI grants.
                redirect.setFlags(redirect.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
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
     * Each section's fragment is kept, with its view, hidden while another section shows.
     */
    private void showSection(String section) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment.getId() == R.id.main_container && !section.equals(fragment.getTag())) {
                transaction.hide(fragment);
            }
        }
        Fragment fragment = fragmentManager.findFragmentByTag(section);
        if (fragment == null) {
            transaction.add(R.id.main_container, createSection(section), section);
        } else {
            transaction.show(fragment);
        }
        transaction.commitAllowingStateLoss();
        currentSection = section;
        setActionBarTitle(getSectionTitle(section));
    }

    private Fragment createSection(String section) {
        switch (section) {
            case SECTION_HOME:
                return HABWebViewFragment.newInstance(getSectionTitle(section), ApiUrls.getHybridHomeUrl(), null,
                        UrlBuilder.buildWebParams(getApplicationContext()),
                        UrlBuilder.buildHeaderParams(SessionStore.getCurrentSessionInfo(getApplicationContext())), false);
            case SECTION_CONTACTS:
                return ContactListFragment.newInstance(getSectionTitle(section), 0);
            case SECTION_NOTIFICATION_SETTING:
                return NotificationSettingFragment.Companion.newInstance(getSectionTitle(section));
            case SECTION_MESSAGE_SETTING:
                return MessageSettingFragment.Companion.newInstance(getSectionTitle(section));
            case SECTION_STORAGE:
                return StorageDetailsFragment.Companion.newInstance(getSectionTitle(section));
            case SECTION_ABOUT:
                return AboutFragment.Companion.newInstance(getSectionTitle(section));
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
            case SECTION_NOTIFICATION_SETTING:
                return getString(R.string.drawer_notification_setting);
            case SECTION_MESSAGE_SETTING:
                return getString(R.string.drawer_message_setting);
            case SECTION_STORAGE:
                return getString(R.string.drawer_storage);
            case SECTION_ABOUT:
                return getString(R.string.drawer_about);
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
