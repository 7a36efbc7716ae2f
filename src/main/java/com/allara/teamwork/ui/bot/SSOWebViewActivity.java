package com.allara.teamwork.ui.bot;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.ChatKey;
import unnamed.IntentHelper;
import unnamed.SSOBridgeInterface;
import unnamed.SessionStore;
import unnamed.UrlBuilder;
import unnamed.User;

/**
 * Web page of a bot's single sign-on service (EXTRA_WEB_URL with EXTRA_URL_PARAMS and
 * EXTRA_HEADER_PARAMS), opened from the chat EXTRA_CHATSESSION_TBID / EXTRA_IS_GROUP. The page
 * reaches the app through the SSO bridge: the user's identity and credentials, and quick actions
 * run in that chat. EXTRA_ALLOW_SHARE adds a share item for the page address.
 */
public class SSOWebViewActivity extends BaseActivity {
    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";
    public static final String EXTRA_WEB_TITLE = "EXTRA_WEB_TITLE";
    public static final String EXTRA_URL_PARAMS = "EXTRA_URL_PARAMS";
    public static final String EXTRA_HEADER_PARAMS = "EXTRA_HEADER_PARAMS";
    public static final String EXTRA_CHATSESSION_TBID = "EXTRA_CHATSESSION_TBID";
    public static final String EXTRA_IS_GROUP = "EXTRA_IS_GROUP";
    public static final String EXTRA_ALLOW_SHARE = "EXTRA_ALLOW_SHARE";
    public static final String EXTRA_IS_SHOW_PROGRESS = "EXTRA_IS_SHOW_PROGRESS";

    private WebView webView;
    private MySSOBridgeInterface bridgeInterface;
    private boolean allowShare;
    // The address the page was opened with: the bridge is offered only on its site
    private Uri site;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_sso_web_view);
        setupActionBar();
        String title = getIntent().getStringExtra(EXTRA_WEB_TITLE);
        setActionBarTitle(title != null ? title : "");
        allowShare = getIntent().getBooleanExtra(EXTRA_ALLOW_SHARE, false);

        User user = SessionStore.getCurrentUser(getApplicationContext());
        if (user == null) {
            finish();
            return;
        }
        int tbId = getIntent().getIntExtra(EXTRA_CHATSESSION_TBID, 0);
        boolean isGroup = getIntent().getBooleanExtra(EXTRA_IS_GROUP, false);

        webView = new WebView(this);
        ((FrameLayout) findViewById(R.id.container_layout)).addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);

        bridgeInterface = new MySSOBridgeInterface(this, webView, user);
        bridgeInterface.setMActionsHandler(new SSOWebActionHandler(new WeakReference<SSOBridgeInterface>(bridgeInterface),
                new BotActionController(this, new ChatKey(tbId, isGroup))));
        webView.addJavascriptInterface(bridgeInterface, SSOBridgeInterface.getBRIDGE_SCHEME());

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        final boolean isShowProgress = getIntent().getBooleanExtra(EXTRA_IS_SHOW_PROGRESS, false);
        webView.setWebViewClient(new WebViewClient() {
            // A link or redirect to another site opens outside the app, away from the bridge.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isOnSite(url)) {
                    return false;
                }
                IntentHelper.openUrlWithScheme(SSOWebViewActivity.this, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (isShowProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                if (isOnSite(url)) {
                    bridgeInterface.injectBridgeJS();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_WEB_URL);
        HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_URL_PARAMS);
        HashMap<String, String> headers = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_HEADER_PARAMS);
        if (params != null) {
            url = UrlBuilder.appendParams(url, params);
        }
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        site = Uri.parse(url);
        if (headers != null && headers.size() > 0) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    /** Same scheme, host and port as the address the page was opened with. */
    private boolean isOnSite(String url) {
        Uri page = Uri.parse(url);
        return TextUtils.equals(page.getScheme(), site.getScheme()) && TextUtils.equals(page.getHost(), site.getHost())
                && page.getPort() == site.getPort();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (allowShare) {
            menu.add(Menu.NONE, R.id.action_share, Menu.NONE, R.string.task_share_page);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_share && webView != null && !TextUtils.isEmpty(webView.getUrl())) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            startActivity(Intent.createChooser(intent, getString(R.string.task_share_page)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (bridgeInterface != null) {
            bridgeInterface.cleanUp();
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
