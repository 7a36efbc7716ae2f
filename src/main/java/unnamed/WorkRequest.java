/*
 * Holds one work request read from JSON: its id, label, applicant, status, timestamps, allowed
 * actions, nested reference and id groups, and a list of activity records. fromJson reads each
 * field with the JSON opt accessors, hands nested objects to their own fromJson methods and passes
 * everything to the constructor; the shown methods never change an instance afterwards. Status2
 * lists status string values, and getDisplayStatus uses ONGOING to choose between the status name
 * and the raw status.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkRequest {

    /**
     * Status strings compared against status; they are compile-time constant strings, which lets
     * getDisplayStatus use them as switch case labels.
     */
    public class Status2 {
        static public final String ONGOING  = "ongoing";
        static public final String CLOSED   = "closed";
        static public final String ERROR    = "error";
        static public final String REJECTED = "rejected";
    }

    private int requestId;
    private String label;
    private int applicantId;
    private String statusName;
    private String status;
    private boolean requireAction;
    private String detailUrl;
    /**
     * Filled from the JSON keys "datetime" and "lastUpdate", both 0 when absent.
     */
    private long createdTime;
    private long lastUpdateTime;
    /**
     * Filled from the JSON keys "action" and "log"; fromJson always supplies lists, empty when the
     * arrays are missing.
     */
    private ArrayList<String> actions;
    private Reference reference;
    private UserNetworkIds access;
    private WatchAudience watch;
    private UserNetworkIdsAlt respondent;
    private ArrayList<ActivityRecord> logs;

    public WorkRequest(int requestId, String label, int applicantId, String statusName, String status, boolean requireAction, String detailUrl, long createdTime, long lastUpdateTime, ArrayList<String> actions, Reference reference, UserNetworkIds access, WatchAudience watch, UserNetworkIdsAlt respondent, ArrayList<ActivityRecord> logs) {
        this.requestId = requestId;
        this.label = label;
        this.applicantId = applicantId;
        this.statusName = statusName;
        this.status = status;
        this.requireAction = requireAction;
        this.detailUrl = detailUrl;
        this.createdTime = createdTime;
        this.lastUpdateTime = lastUpdateTime;
        this.actions = actions;
        this.reference = reference;
        this.access = access;
        this.watch = watch;
        this.respondent = respondent;
        this.logs = logs;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getLabel() {
        return label;
    }

    public int getApplicantId() {
        return applicantId;
    }

    // Ongoing requests show their status name; all others show the raw status.
    public String getDisplayStatus() {
        String displayStatus;
        // A switch on a String throws NullPointerException for null, so status must be non-null;
        // fromJson ensures this because optString with a key alone never returns null.
        switch (status) {
            case Status2.ONGOING:
                displayStatus = this.statusName;
                break;
            default:
                displayStatus = this.status;
                break;
        }
        return displayStatus;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getStatus() {
        return status;
    }

    public boolean isRequireAction() {
        return requireAction;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public ArrayList<String> getActions() {
        return actions;
    }

    public Reference getReference() {
        return reference;
    }

    public UserNetworkIds getAccess() {
        return access;
    }

    public WatchAudience getWatch() {
        return watch;
    }

    public UserNetworkIdsAlt getRespondent() {
        return respondent;
    }

    public ArrayList<ActivityRecord> getLogs() {
        return logs;
    }

    public static WorkRequest fromJson(JSONObject json) {
        // Missing keys fall back to the opt defaults: 0 for the id and applicant, empty strings
        // for the text fields, false for requireAction and 0 for both timestamps.
        if (json == null) return null;

        int id = json.optInt("id");
        String label = json.optString("label");
        int applicantId = json.optInt("applicant");
        String statusName = json.optString("statusName");
        String status = json.optString("status");
        boolean requireAction = json.optBoolean("requireAction");
        String detailUrl = json.optString("detailUrl");
        long datetime = json.optLong("datetime");
        long lastUpdate = json.optLong("lastUpdate");
        ArrayList<String> actions = new ArrayList();
        {
            // Each "action" entry is read with optString, so a non-string entry is kept as its
            // string form, e.g. 5 becomes "5"; a missing or empty array gives an empty list.
            JSONArray arr = json.optJSONArray("action");
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    String action = arr.optString(i);
                    actions.add(action);
                }
            }
        }

        Reference ref = Reference.fromJson(json.optJSONObject("ref"));
        UserNetworkIds access = UserNetworkIds.fromJson(json.optJSONObject("access"));
        // Each nested fromJson gets null when its key is missing or not an object;
        // WatchAudience.fromJson then returns null, so getWatch can return null.
        WatchAudience watch = WatchAudience.fromJson(json.optJSONObject("watch"));
        UserNetworkIdsAlt respondent = UserNetworkIdsAlt.fromJson(json.optJSONObject("respondent"));
        ArrayList<ActivityRecord> logs = new ArrayList();
        {
            JSONArray arr = json.optJSONArray("log");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that ActivityRecord.fromJson turns into null are dropped, so logs
                    // holds no nulls and may be shorter than the JSON array.
                    ActivityRecord activityRecord = ActivityRecord.fromJson(arr.optJSONObject(i));
                    if (activityRecord != null) {
                        logs.add(activityRecord);
                    }
                }
            }
        }

        return new WorkRequest(id, label, applicantId, statusName, status, requireAction, detailUrl, datetime, lastUpdate, actions, ref, access, watch, respondent, logs);
    }
}
