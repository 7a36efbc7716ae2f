/*
 * Holds one recorded user action: when it happened, an action name from Action, the id of its
 * target and optional JSON metadata, all set once in the constructor and read by the store when
 * writing rows.
 */
package com.allara.teamwork.ui.recent.fab;

import java.util.Date;

import org.json.JSONObject;

public class TeamworkEvent {
    private Date time;
    private String action;
    private String targetId;
    private JSONObject meta;

    public TeamworkEvent(Date time, String action, String targetId, JSONObject meta) {
        this.time = time;
        this.action = action;
        this.targetId = targetId;
        this.meta = meta;
    }

    public Date getTime() {
        return time;
    }

    public String getAction() {
        return action;
    }

    public String getTargetId() {
        return targetId;
    }

    public JSONObject getMeta() {
        return meta;
    }

    /**
     * Values stored in the action column; queryCallEvents selects rows whose action equals CALL.
     */
    public static class Action {
        public static final String CONVERSATION = "conversation";
        public static final String PROFILE = "profile";
        public static final String CALL = "call";
    }
}
