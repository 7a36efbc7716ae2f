/*
 * Shows a web page inside a fragment, on a WebView built in code and attached to a JavaScript
 * bridge that the page can call. In onCreate the url, url params and header params come from saved
 * state or from the newInstance arguments, and the session's current app key and token are written
 * into them. onViewCreated binds a fresh bridge to the new WebView and arms a one-time load, which
 * onResume then performs. The WebViewClient, chrome client and download listener built in
 * initViews handle page events, fullscreen video and file downloads, and pass some callbacks on to
 * optional external listeners. The back, reload, copy and share helpers all work on the current
 * WebView and do nothing once it has been destroyed.
 */
package com.allara.teamwork.ui.module.blast2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.FullscreenChromeClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import unnamed.ConnectionProfile;
import unnamed.IntentHelper;
import unnamed.PermissionHelper;
import unnamed.PermissionKind;
import unnamed.ServiceLocator;
import unnamed.UrlBuilder;
import unnamed.WebBridge;

/**
 * Displays web content in a WebView.
 * <p>
 * Create this fragment with newInstance().
 */
public class WebFragment extends BaseFragment {

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every activity result goes to the actions handler, which is only created in onViewCreated,
    // so a result arriving before the view exists would find jsHandler null.
    jsHandler.handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.browser_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Forward and the overflow item are always hidden here, so reload is the only entry of this
    // menu that onOptionsItemSelected acts on.
    menu.findItem(R.id.browser_forward).setVisible(false);
    menu.findItem(R.id.browser_menu).setVisible(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.browser_reload:
        reload();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Used both as an argument key and as a saved-state key, so restored state and new arguments are
   * read the same way in onCreate.
   */
  protected static final String KEY_URL = "EXTRA_URL";
  protected static final String KEY_HEADER_PARAMS = "EXTRA_HEADER_PARAMS";
  private static final String KEY_SESSION_INFO = "EXTRA_SESSION_INFO";
  private static final String KEY_URL_PARAMS = "EXTRA_URL_PARAMS";
  private static final String KEY_HIDE_NATIVE_APP_BAR = "EXTRA_HIDE_NATIVE_APP_BAR";
  /**
   * Gets only onPageStarted, onPageFinished and doUpdateVisitedHistory from the internal client;
   * no other WebViewClient callback reaches it.
   */
  private WebViewClient externalWebViewClient;
  /**
   * Gets only onProgressChanged from the fullscreen chrome client.
   */
  private WebChromeClient externalChromeClient;
  /**
   * Told about fullscreen changes after the fragment has already adjusted the window, action bar
   * and orientation.
   */
  private FullscreenChromeClient.FullscreenListener fullscreenListener;
  // Web view
  private SwipeRefreshLayout refreshLayout;
  /**
   * Created in initViews and set to null in onDestroyView; every WebView helper below checks for
   * null so that calls made after the view is gone do nothing.
   */
  private WebView webView;
  private FrameLayout videoContainer;
  // JS
  private NativeBridge jsBridge;
  /**
   * Created in onViewCreated together with the bridge and kept after the view is destroyed, until
   * the next onViewCreated replaces it.
   */
  private HabWebActionsHandler jsHandler;
  // Session data
  private ConnectionProfile appSession;
  /**
   * After onCreate this holds the full url with the url params already appended, and that is the
   * value saved in onSaveInstanceState.
   */
  private String url;
  private HashMap<String, String> urlParams;
  /**
   * Sent as extra HTTP headers only on the initial load and when reloading the initial url; pages
   * reached later by navigation load without them.
   */
  private HashMap<String, String> headerParams;
  private boolean hideNativeAppBar = false;
  /**
   * Set back to true in onViewCreated, so every new WebView gets one initial load in onResume.
   */
  private boolean initialLoadPending = true;
  private DownloadManager downloadManager;
  private ClipboardManager clipboardManager;
  /**
   * The no-argument Handler is bound to the looper of the thread that constructed the fragment;
   * download handling is posted to it.
   */
  protected Handler handler = new Handler();

  ///////////////////////////////////////////////////////////////////////////
  //
  // Fragment lifecycle
  //
  ///////////////////////////////////////////////////////////////////////////

  public static WebFragment newInstance(String actionBarTitle,
                                        String url,
                                        String sessionInfo,
                                        HashMap<String, String> urlParams,
                                        HashMap<String, String> headerParams,
                                        boolean hideNativeAppBar) {
    // The title is set on the fragment itself and not stored in the Bundle, while the url, session
    // JSON, both maps and the app bar flag travel as arguments; HashMap is Serializable, so
    // putSerializable can store it.
    WebFragment fragment = new WebFragment();
    Bundle args = new Bundle();
    args.putString(KEY_URL, url);
    args.putString(KEY_SESSION_INFO, sessionInfo);
    args.putSerializable(KEY_URL_PARAMS, urlParams);
    args.putSerializable(KEY_HEADER_PARAMS, headerParams);
    args.putBoolean(KEY_HIDE_NATIVE_APP_BAR, hideNativeAppBar);
    fragment.setActionBarTitle(actionBarTitle);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Read each time a page event fires, so it can be set before or after the view exists.
   */
  void setExternalWebViewClient(WebViewClient externalWebViewClient) {
    this.externalWebViewClient = externalWebViewClient;
  }

  void setExternalChromeClient(WebChromeClient externalChromeClient) {
    this.externalChromeClient = externalChromeClient;
  }

  void setFullscreenListener(FullscreenChromeClient.FullscreenListener fullscreenListener) {
    this.fullscreenListener = fullscreenListener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    String sessionInfo = null;

    // retrieve saved state, or else the arguments passed on newInstance()
    if (savedInstanceState != null) {
      sessionInfo = savedInstanceState.getString(KEY_SESSION_INFO);
      url = savedInstanceState.getString(KEY_URL);
      // Unchecked casts; a map saved as null comes back as null, and the null checks below then
      // skip that map.
      this.urlParams = (HashMap<String, String>) savedInstanceState.getSerializable(KEY_URL_PARAMS);
      this.headerParams = (HashMap<String, String>) savedInstanceState.getSerializable(KEY_HEADER_PARAMS);
      this.hideNativeAppBar = savedInstanceState.getBoolean(KEY_HIDE_NATIVE_APP_BAR);
    }
    else if (getArguments() != null) {
      sessionInfo = getArguments().getString(KEY_SESSION_INFO);
      url = getArguments().getString(KEY_URL);
      this.urlParams = (HashMap<String, String>) getArguments().getSerializable(KEY_URL_PARAMS);
      this.headerParams = (HashMap<String, String>) getArguments().getSerializable(KEY_HEADER_PARAMS);
      this.hideNativeAppBar = getArguments().getBoolean(KEY_HIDE_NATIVE_APP_BAR);
    }

    // Restore the session from its serialized form
    if (!TextUtils.isEmpty(sessionInfo)) {
      // The session arrives as JSON and is turned back into a ConnectionProfile through the data
      // store; without it no credentials are written into the params.
      appSession = ServiceLocator.getDataStore().fromJson(sessionInfo, ConnectionProfile.class);
    }

    if (urlParams != null) {
      // Fill in the current credentials before building the url
      if (appSession != null) {
        // Only keys the caller already put in the map are overwritten, and absent keys are never
        // added; for example {appKey:"", page:"2"} becomes {appKey:<session key>, page:"2"} before
        // the url is built.
        if (urlParams.containsKey("appKey")) {
          urlParams.put("appKey", appSession.getAppKey());
        }

        if (urlParams.containsKey("appToken")) {
          urlParams.put("appToken", appSession.getTokenValue());
        }
      }

      // A saved url already holds the params
      if (savedInstanceState == null) {
        url = UrlBuilder.appendParams(url, urlParams);
      }
    }

    if (headerParams != null) {
      if (appSession != null) {
        // Used to pass current app auth credentials for auth
        if (headerParams.containsKey("x-tw-appKey")) {
          // Same rule as for the url params: an auth header is only filled in when the caller
          // asked for it by including the key.
          headerParams.put("x-tw-appKey", appSession.getAppKey());
        }

        if (headerParams.containsKey("x-tw-appToken")) {
          headerParams.put("x-tw-appToken", appSession.getTokenValue());
        }
      }
    }

    // Both system services are looked up once here, and the download listener and copyUrl use them
    // later.
    downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    // The session goes back to JSON so that onCreate can rebuild it after the process or fragment
    // is recreated.
    outState.putString(KEY_SESSION_INFO, ServiceLocator.getDataStore().toJson(appSession));
    outState.putString(KEY_URL, this.url);
    outState.putSerializable(KEY_URL_PARAMS, this.urlParams);
    outState.putSerializable(KEY_HEADER_PARAMS, this.headerParams);
  }

  @Override
  public boolean onBackPressed() {
    // Back steps through the WebView history first and only leaves the fragment when there is no
    // page to go back to.
    if (canGoBack()) {
      goBack();
      return true;
    }
    else {
      return super.onBackPressed();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Load the url only once for each web view
    if (initialLoadPending) {
      // loadUrl ignores the call if the WebView has already been destroyed, and the flag is
      // cleared anyway.
      loadUrl(url);
      initialLoadPending = false;
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    if (webView != null) {
      // The WebView is resumed and paused along with onStart and onStop, not onResume and onPause,
      // so it keeps running while the fragment is started but partly covered.
      webView.onResume();
    }
    if (jsBridge != null) {
      // The page is told about a "refresh" every time the fragment starts; on the first start the
      // bridge exists but no page has been loaded yet, since loading waits for onResume.
      jsBridge.triggerEvent("refresh");
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (webView != null) {
      webView.onPause();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Release the web view and its bridge
    if (videoContainer != null) {
      // Removing the WebView from its container detaches it from the view tree before it is
      // destroyed.
      videoContainer.removeAllViews();
    }

    if (webView != null) {
      webView.removeAllViews();
      webView.setVisibility(View.GONE);
      webView.destroy();
      // Setting the field to null makes goBack, reload, copy and the other helpers do nothing
      // until a new view is created.
      webView = null;
    }

    if (jsBridge != null) {
      // The old bridge's handler is released so that it no longer calls into a destroyed WebView.
      jsBridge.releaseHandler();
      jsBridge = null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // View lifecycle
  //
  ///////////////////////////////////////////////////////////////////////////

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Get layout
    View view = inflater.inflate(R.layout.fragment_web_view, container, false);

    // initViews builds the WebView, so onViewCreated can rely on webView not being null.
    initViews(view);
    return view;
  }

  @SuppressLint("AddJavascriptInterface")
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Recreate the js bridge for the current web view
    if (jsBridge != null) {
      // A bridge left over from an earlier view is released before a new one is bound to the
      // WebView that initViews just created.
      jsBridge.releaseHandler();
      jsBridge = null;
    }

    jsBridge = new NativeBridge(getActivity(), webView);
    initialLoadPending = true;

    // createJsHandler reads jsBridge, so it must run after the bridge is assigned and before
    // setActionsHandler.
    jsHandler = createJsHandler();

    jsBridge.setActionsHandler(jsHandler);

    // Add js interface
    webView.addJavascriptInterface(jsBridge, "AndroidNativeApp");
  }

  /**
   * Subclasses can override this to supply their own handler; it is called with the new bridge
   * already in place.
   */
  protected HabWebActionsHandler createJsHandler() {
    return new HabWebActionsHandler(this, handler, jsBridge);
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Views initialization
  //
  ///////////////////////////////////////////////////////////////////////////
  private void initViews(View view) {
    // The WebView is created in code with the fragment's context, not inflated, and is put inside
    // videoContainer so the fullscreen chrome client can swap views in the same container.
    webView = new WebView(getContext());
    refreshLayout = view.findViewById(R.id.refresh_layout);
    videoContainer = view.findViewById(R.id.video_container);
    RelativeLayout rootContainer = view.findViewById(R.id.root_container);

    // Pull-to-refresh is turned off; the spinner only shows progress, and it is shown only when
    // hideNativeAppBar is set. Offsets 0 to 200 set the spinner's start and end positions.
    refreshLayout.setEnabled(false);
    refreshLayout.setProgressViewOffset(false, 0, 200);

    if (hideNativeAppBar) {
      refreshLayout.setRefreshing(true);
    }

    // Add webview to the view
    videoContainer.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // The anonymous client keeps the fragment's own handling and passes the same callbacks on to
    // externalWebViewClient when one is set.
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (externalWebViewClient != null) {
          externalWebViewClient.onPageStarted(view, url, favicon);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (jsBridge != null) {
          // The bridge script is injected again after every finished page, because each navigation
          // replaces the page's JavaScript context.
          jsBridge.injectScript();
        }

        // Let the external client react as well
        if (externalWebViewClient != null) {
          externalWebViewClient.onPageFinished(view, url);
        }

        // Stops the loading spinner once any page finishes; the setRefreshing(true) in initViews
        // only happens when hideNativeAppBar is set.
        if (hideNativeAppBar || refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // Let the external client react as well
        if (externalWebViewClient != null) {
          externalWebViewClient.doUpdateVisitedHistory(view, url, isReload);
        }
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                     SslError error) {
        // The default handling cancels the load
        super.onReceivedSslError(view, handler, error);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors are ignored
      }

      @TargetApi(Build.VERSION_CODES.M)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request,
                                  WebResourceError error) {
        // Errors are ignored
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ((uri.getScheme() != null) && (uri.getScheme().equals("market")))
        {
          IntentHelper.openMarketUrl(getContext(), url);
          return true;
        }
        return false;
      }
    });

    webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent,
                                  final String contentDisposition, final String mimetype,
                                  long contentLength) {
        // The work is posted to handler, so the dialog and the DownloadManager request run on that
        // handler's thread, not inside the WebView callback.
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Three cases: with no disposition, no mime type and an unknown length of -1 the url
            // is handed to IntentHelper; without storage permission a dialog offers the download
            // settings; otherwise the file is queued.
            if (TextUtils.isEmpty(contentDisposition) && TextUtils.isEmpty(mimetype) && contentLength == -1) {
              // Nothing is known about the file, so open the url in a browser
              IntentHelper.openUrlWithScheme(getContext(), url);
            }
            else if (!PermissionHelper.INSTANCE.isGranted(getContext().getApplicationContext(), PermissionKind.Storage)) {
              // The continue button has a null listener, so pressing it only closes the dialog and
              // nothing is downloaded.
              new androidx.appcompat.app.AlertDialog.Builder(getContext())
                  .setMessage(R.string.error_file_download_no_permission)
                  .setPositiveButton(R.string.button_header_settings, (dialog, which) -> IntentHelper.openDownloadsSettings(getContext()))
                  .setNegativeButton(R.string.button_header_continue, null)
                  .show();
            }
            else {
              // Generate filename
              String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

              // The request targets the public Downloads folder under the guessed file name, so
              // the scanner and the completion notification refer to the same name.
              DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
              request.allowScanningByMediaScanner();
              if (!TextUtils.isEmpty(filename)) {
                request.setTitle(filename);
              }
              request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
              request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

              // Calendar files get an explicit mime type
              if (filename.endsWith(".ics")) {
                // A file named "invite.ics" is queued with type text/calendar whatever mime type
                // the server sent.
                request.setMimeType("text/calendar");
              }
              else {
                request.setMimeType(mimetype);
              }

              // Enqueue download request
              downloadManager.enqueue(request);
            }
          }
        });
      }
    });

    // Chrome client that handles full screen custom views
    FullscreenChromeClient client = new FullscreenChromeClient(videoContainer, rootContainer, null, webView) {

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if (externalChromeClient != null) {
          externalChromeClient.onProgressChanged(view, newProgress);
        }
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);

      }

      @Override
      public void onHideCustomView() {
        super.onHideCustomView();
      }
    };

    client.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
      @Override
      public void onFullscreenChanged(boolean isFullscreen) {
        // Errors from changing the activity window, such as getActivity() returning null or an
        // activity that is not an AppCompatActivity, are caught so they cannot stop the listener
        // from being told below.
        try {
          if (isFullscreen) {
            setFullscreen(true);
            getActivity()
                .getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                );
            ActionBar b = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (b != null) {
              b.hide();
            }

            // In fullscreen the orientation is left free so a video can turn to landscape; leaving
            // fullscreen locks it back to portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          }
          else {
            setFullscreen(false);
            getActivity()
                .getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE
                );
            ActionBar b = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (b != null) {
              b.show();
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        // Called outside the try, so the external listener hears about the change even when
        // adjusting the window failed.
        if (fullscreenListener != null) {
          fullscreenListener.onFullscreenChanged(isFullscreen);
        }
      }
    });

    webView.setWebChromeClient(client);

    WebSettings settings = webView.getSettings();
    // A wide viewport together with overview mode lays the page out at its own width and then
    // zooms out to fit the screen.
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // Pinch zoom is on while the on-screen zoom buttons stay hidden.
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);

    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);

    // Disable pass
    settings.setSavePassword(false);

    // Enable local files access, it may be security impacting though
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      settings.setAllowFileAccessFromFileURLs(true);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Compatibility mode lets an HTTPS page load some HTTP subresources.
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
  }

  private void setFullscreen(boolean enabled) {
    // The window attributes are read, changed and set back, because changing the flags alone does
    // not update the window.
    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
    if (enabled) {
      attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      // Keeping the screen on while in fullscreen stops a playing video from being interrupted by
      // the screen timeout.
      attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }
    else {
      attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
      attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    getActivity().getWindow().setAttributes(attrs);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Getters
  ///////////////////////////////////////////////////////////////////////////
  protected WebBridge getJsBridge() {
    // Exposed as the WebBridge base type; null before onViewCreated and after onDestroyView.
    return jsBridge;
  }

  public HabWebActionsHandler getJsHandler() {
    return jsHandler;
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Webview api
  //
  ///////////////////////////////////////////////////////////////////////////
  private void loadUrl(String url) {
    if (webView != null) {
      // An empty header map counts as no headers, so the plain loadUrl is used.
      if (headerParams != null && headerParams.size() > 0) {
        webView.loadUrl(url, headerParams);
      }
      else {
        webView.loadUrl(url);
      }
    }
  }

  void goForward() {
    if (webView != null && webView.canGoForward()){
      webView.goForward();
    }
  }

  void goBack() {
    // canGoBack already checks for null; the extra check here keeps goBack a no-op without a
    // WebView.
    if (webView != null && canGoBack()) {
      webView.goBack();
    }
  }

  boolean canGoBack() {
    if ( webView == null) {
      return false;
    }
    return webView.canGoBack();
  }

  boolean canGoForward() {
    if ( webView == null) {
      return false;
    }
    return webView.canGoForward();
  }

  void reload() {
    if ( webView == null) {
      return;
    }

    // When the current page is the initial url, load it again with the header params
    WebBackForwardList history = webView.copyBackForwardList();
    // Only when the current history entry began at the initial url is it loaded again with
    // headerParams; any other page uses WebView.reload(), which takes no headers.
    if (headerParams != null && history != null && history.getCurrentItem() != null
        && history.getCurrentItem().getOriginalUrl().equals(url)) {
      this.webView.loadUrl(url, headerParams);
    }
    else {
      webView.reload();
    }
  }

  void copyUrl() {
    String url = getCleanUrl();
    if (!TextUtils.isEmpty(url)) {
      // The clip text is the cleaned url, and a toast built from the info_copied and link strings
      // confirms the copy.
      ClipData clip = ClipData.newPlainText(webView.getUrl(), url);
      clipboardManager.setPrimaryClip(clip);
      Toast.makeText(getContext(), getString(R.string.info_copied, getString(R.string.button_header_link)), Toast.LENGTH_LONG).show();
    }
  }

  void shareUrl() {
    String url = getCleanUrl();
    if (!TextUtils.isEmpty(url)) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      // The share text is the cleaned url, offered through a chooser titled with task_share_page.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(Intent.EXTRA_TEXT, url);
      startActivity(Intent.createChooser(intent, getString(R.string.task_share_page)));
    }
  }

  /**
   * Returns the current url without the appKey and appToken query params.
   */
  private String getCleanUrl() {
    // Returns null when there is no WebView or no current url, and also when the url cannot be
    // parsed, so the callers then do nothing.
    if ( webView == null || TextUtils.isEmpty(webView.getUrl())) {
      return null;
    }

    URI oldUri;
    try {
      oldUri = new URI(webView.getUrl());
      String oldQuery = oldUri.getQuery();
      String newQuery = oldQuery;

      if (!TextUtils.isEmpty(oldQuery)) {
        // The first pattern part removes "&key=value", the second a leading "key=value&" or a
        // value at the end; "a=1&appKey=X&appToken=Y" becomes "a=1", and "appKey=X&b=2" becomes
        // "b=2".
        newQuery = oldUri.getQuery()
            .replaceAll("(&appKey=[^&]*|appKey=[^&]*?(&|$))", "")
            .replaceAll("(&appToken=[^&]*|appToken=[^&]*?(&|$))", "");
      }

      // The url is rebuilt from its parts so that scheme, authority, path and fragment stay as
      // they were and only the query changes.
      URI newUri = new URI(oldUri.getScheme(),
          oldUri.getAuthority(),
          oldUri.getPath(),
          newQuery,
          oldUri.getFragment());

      return newUri.toString();
    }
    catch (URISyntaxException e) {
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Native bridge class
  //
  ///////////////////////////////////////////////////////////////////////////

  private class NativeBridge extends WebBridge {
    /**
     * Adds nothing to WebBridge; onViewCreated creates one per WebView and onDestroyView or the
     * next onViewCreated releases it.
     */
    NativeBridge(Activity activity, WebView webView) {
      super(activity, webView);
    }
  }

}
