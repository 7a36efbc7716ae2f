package com.allara.teamwork.ui.module.notice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.util.ArrayList;

import unnamed.SessionStore;

/**
 * Hosts the notice list and passes the search text and reloads on to it. A notice given by
 * EXTRA_NOTICE_ID and EXTRA_NOTICE_URL (a notice push) is opened on top of the list, as a tapped row opens it.
 */
public class NoticeActivity extends BaseActivity {
    public static final String EXTRA_NOTICE_ID = "EXTRA_NOTICE_ID";
    public static final String EXTRA_NOTICE_URL = "EXTRA_NOTICE_URL";

    private final ArrayList<OnNoticeEventListener> noticeEventListeners = new ArrayList<>();

    public void addNoticeEventListener(OnNoticeEventListener listener) {
        if (!noticeEventListeners.contains(listener)) {
            noticeEventListeners.add(listener);
        }
    }

    public void removeNoticeEventListener(OnNoticeEventListener listener) {
        noticeEventListeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_notice);
        setupActionBar();
        setActionBarTitle(getString(R.string.menu_notice));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_layout, NoticeFragment.Companion.newInstance(false))
                    .commitNow();
            openNotice(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        for (OnNoticeEventListener listener : new ArrayList<>(noticeEventListeners)) {
            listener.onUpdate();
        }
        openNotice(intent);
    }

    private void openNotice(Intent intent) {
        String noticeId = intent.getStringExtra(EXTRA_NOTICE_ID);
        String noticeUrl = intent.getStringExtra(EXTRA_NOTICE_URL);
        NoticeFragment fragment = (NoticeFragment) getSupportFragmentManager().findFragmentById(R.id.container_layout);
        if (TextUtils.isEmpty(noticeUrl) || fragment == null
                || SessionStore.getCurrentSessionInfo(getApplicationContext()) == null) {
            return;
        }
        fragment.openNotice(noticeId != null ? noticeId : "", noticeUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notice, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = searchItem != null ? (SearchView) searchItem.getActionView() : null;
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    for (OnNoticeEventListener listener : new ArrayList<>(noticeEventListeners)) {
                        listener.onSearchConstraint(newText != null ? newText : "");
                    }
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
