/*
 * Callback for incoming API responses and for login requests paired with their results.
 */
package com.allara.teamwork.app;

import unnamed.BaseAPIResponse;
import unnamed.LoginResult;
import unnamed.LoginRequest;

public interface MessageListener {
    public void onMessage(BaseAPIResponse message);

    public void onMessageEvent(LoginRequest event, LoginResult handler);
}
