/*
 * Handles the show-sub-menu bot action for the quick menu by paging the action menu's view flipper
 * forward, once a BaseActivity is found from the host. Pages are created lazily, so a new page is
 * built from the actions only when the flipper already shows its last child.
 */
package com.allara.teamwork.ui.bot;

import android.content.Context;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChatKey;

public final class BotQuickMenuActionController extends BotActionMenuController {
    public BotQuickMenuActionController(Object host, BotActionMenu botActionMenu, ChatKey chatSession) {
        super(host, chatSession, botActionMenu);
    }

    @Override
    public void performActionShowSubMenu(JSONArray actions, JSONObject actionProperties) {
        // The host is either an activity or a fragment attached to one
        Object host = getHost();
        if (!(host instanceof BaseActivity)) {
            host = null;
        }
        BaseActivity activity = (BaseActivity) host;
        // A fragment host falls back to the BaseActivity from getActivity(). Any other host leaves activity
        // null, and nothing is shown.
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
            // Moving forward reuses a page when one lies after the displayed one. For example,
            // with three children and child 1 displayed, 1 < 2, so the menu just flips to child 2;
            // with child 2 displayed, a new page is added first and then shown.
            if (getActionMenu().getViewFlipper().getDisplayedChild() < getActionMenu().getViewFlipper().getChildCount() - 1) {
                getActionMenu().showNext();
            } else {
                getActionMenu().addPage(actions, (Context) activity);
                getActionMenu().showNext();
            }
        }
    }
}
