package com.allara.teamwork.ui.bot;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChatKey;

/**
 * Sub-menu controller for bot bubbles. It resolves the activity behind the host the same way the
 * quick-menu controller does.
 */
public final class BotBubbleActionController extends BotActionMenuController {
    public BotBubbleActionController(Object host, BotActionMenu botActionMenu, ChatKey chatSession) {
        super(host, chatSession, botActionMenu);
    }

    @Override
    public void performActionShowSubMenu(JSONArray actions, JSONObject actionProperties) {
        // The host is either an activity or a fragment attached to one
        Object host = getHost();
        // Non-activity hosts are set to null first, so the cast below gives null instead of
        // throwing ClassCastException.
        if (!(host instanceof BaseActivity)) {
            host = null;
        }
        BaseActivity activity = (BaseActivity) host;
        // Fallback for when the host is a fragment. The activity is whatever getActivity() returns, kept
        // only if it is a BaseActivity.
        if (activity == null) {
            Object fragmentHost = getHost();
            if (!(fragmentHost instanceof BaseFragment)) {
                fragmentHost = null;
            }
            BaseFragment baseFragment = (BaseFragment) fragmentHost;
            Object fragmentActivity;
            if (baseFragment != null) {
                fragmentActivity = baseFragment.getActivity();
            } else {
                fragmentActivity = null;
            }
            if (!(fragmentActivity instanceof BaseActivity)) {
                fragmentActivity = null;
            }
            activity = (BaseActivity) fragmentActivity;
        }
        if (activity != null) {
            return;
        }
    }
}
