/*
 * Supplies the SSO bridge with the current user's identity and the app's credentials. Identity
 * values come from the User passed to the constructor, while the app key and token are looked up
 * from the current session info, using the application context of the bridge's activity.
 */
package com.allara.teamwork.ui.bot;

import android.app.Activity;
import android.webkit.WebView;

import unnamed.ConnectionProfile;
import unnamed.SSOBridgeInterface;
import unnamed.SessionStore;
import unnamed.User;

public final class MySSOBridgeInterface extends SSOBridgeInterface {
    private final User mUser;

    @Override
    public int getTbId() {
        return this.mUser.getTbId();
    }

    @Override
    public String getDisplayName() {
        String displayName = this.mUser.getDisplayName();
        return displayName;
    }

    @Override
    public String getProfilePic() {
        String avatarUrl = this.mUser.getAvatarUrl();
        return avatarUrl;
    }

    @Override
    public String getAppKey() {
        // Read on each call rather than held in a field, so the value follows whatever session
        // SessionStore reports at that moment.
        ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(getMActivity().getApplicationContext());
        String appKey = sessionInfo.getAppKey();
        return appKey;
    }

    @Override
    public String getAppToken() {
        ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(getMActivity().getApplicationContext());
        String token = sessionInfo.getTokenValue();
        return token;
    }

    public MySSOBridgeInterface(Activity activity, WebView webView, User user) {
        super(activity, webView);
        this.mUser = user;
    }
}
