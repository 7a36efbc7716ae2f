package com.allara.teamwork.ui.module.blast;

import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;

/**
 * Screen for a version 1 article (blast) page: the url already carries its params and the
 * session travels in EXTRA_HEADER_PARAMS, so it is the web page screen as it is.
 */
public class BlastV1WebViewActivity extends HABWebViewActivity {
}
