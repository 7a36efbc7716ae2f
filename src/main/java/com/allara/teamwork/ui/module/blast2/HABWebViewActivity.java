package com.allara.teamwork.ui.module.blast2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.util.HashMap;

/**
 * Screen for a web page of the app's web modules (EXTRA_WEB_URL, with EXTRA_WEB_TITLE,
 * EXTRA_SESSION_INFO, EXTRA_URL_PARAMS, EXTRA_HEADER_PARAMS and EXTRA_HIDE_NATIVE_APP_BAR), shown
 * by HABWebViewFragment. EXTRA_IS_SHOW_PROGRESS shows the page's loading progress.
 */
public class HABWebViewActivity extends BaseActivity {
    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";
    public static final String EXTRA_WEB_TITLE = "EXTRA_WEB_TITLE";
    public static final String EXTRA_SESSION_INFO = "EXTRA_SESSION_INFO";
    public static final String EXTRA_URL_PARAMS = "EXTRA_URL_PARAMS";
    public static final String EXTRA_HEADER_PARAMS = "EXTRA_HEADER_PARAMS";
    public static final String EXTRA_IS_SHOW_PROGRESS = "EXTRA_IS_SHOW_PROGRESS";
    public static final String EXTRA_HIDE_NATIVE_APP_BAR = "EXTRA_HIDE_NATIVE_APP_BAR";
    private static final String FRAGMENT_TAG = "HABWebViewFragment";

    private HABWebViewFragment habWebViewFragment;

    public HABWebViewFragment getHabWebViewFragment() {
        return habWebViewFragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_hab_web_view);
        setupActionBar();

        String title = getIntent().getStringExtra(EXTRA_WEB_TITLE);
        boolean hideNativeAppBar = getIntent().getBooleanExtra(EXTRA_HIDE_NATIVE_APP_BAR, false);
        setActionBarTitle(title != null ? title : "");
        ActionBar actionBar = getSupportActionBar();
        if (hideNativeAppBar && actionBar != null) {
            actionBar.hide();
        }

        if (savedInstanceState == null) {
            habWebViewFragment = HABWebViewFragment.newInstance(title,
                    getIntent().getStringExtra(EXTRA_WEB_URL),
                    getIntent().getStringExtra(EXTRA_SESSION_INFO),
                    (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_URL_PARAMS),
                    (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_HEADER_PARAMS),
                    hideNativeAppBar);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_layout, habWebViewFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            habWebViewFragment = (HABWebViewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        boolean isShowProgress = getIntent().getBooleanExtra(EXTRA_IS_SHOW_PROGRESS, false);
        if (habWebViewFragment != null && progressBar != null && isShowProgress) {
            habWebViewFragment.setExternalChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (habWebViewFragment != null && habWebViewFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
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
