package com.allara.teamwork.ui.module.blast2;

import java.util.HashMap;

/**
 * The web page of HABWebViewActivity, with the HAB actions bridge of WebFragment.
 */
public class HABWebViewFragment extends WebFragment {

  public static HABWebViewFragment newInstance(String actionBarTitle,
                                               String url,
                                               String sessionInfo,
                                               HashMap<String, String> urlParams,
                                               HashMap<String, String> headerParams,
                                               boolean hideNativeAppBar) {
    HABWebViewFragment fragment = new HABWebViewFragment();
    fragment.setArguments(WebFragment.newInstance(actionBarTitle, url, sessionInfo, urlParams, headerParams,
        hideNativeAppBar).getArguments());
    fragment.setActionBarTitle(actionBarTitle);
    return fragment;
  }

  /**
   * Loads the current page again (with the session headers when it is the first page).
   */
  public void refresh() {
    reload();
  }
}
