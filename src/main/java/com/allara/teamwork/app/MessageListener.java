package com.allara.teamwork.app;

import unnamed.HttpResponse;
import unnamed.LoginResult;
import unnamed.LoginRequest;

/**
 * Receives responses, and login requests paired with the result they produced.
 */
public interface MessageListener {
    public void onMessage(HttpResponse message);

    public void onMessageEvent(LoginRequest event, LoginResult handler);
}
