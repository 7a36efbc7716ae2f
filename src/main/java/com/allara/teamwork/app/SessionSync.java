package com.allara.teamwork.app;

import unnamed.ConnectionProfile;
import unnamed.DebugLog;

/**
 * Brings the session's local schedule up to date after messages changed: the timer tasks of
 * the stored messages are run when due, and the alarm for the next one is set again.
 */
public class SessionSync {
    private static final String TAG = "SessionSync";

    /**
     * Synchronized, so two callers never scan and schedule at the same time. Nothing is done
     * while the session has no open conversation database.
     */
    public static synchronized void sync(TeamworkApplication app, ConnectionProfile session) {
        if (app == null || app.getConversationDb() == null) {
            DebugLog.logInfo(TAG, "Session sync skipped: no conversation database.");
            return;
        }
        TimerTaskHandler.scheduleNextTimerTask(app, session);
    }
}
