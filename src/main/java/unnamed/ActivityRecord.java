/*
 * Turns a JSON activity entry into an ActivityRecord holding a timestamp, a system flag, an
 * operation string and two nested parts, a subject and an object. ActivityRecord.fromJson reads
 * its own scalar keys, then passes the "subject" and "object" child objects to
 * ActivitySubject.fromJson and ActivityObject.fromJson. Those two nested classes read the same
 * keys in the same way, each into a type, content, url and two integer id lists. Missing keys
 * never throw but fall back to the org.json defaults, and only a null input gives a null result.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityRecord {
    /**
     * Set through optLong, so a missing or unconvertible "datetime" key leaves 0.
     */
    private long datetime;
    private boolean system;
    private String operation;
    /**
     * Null when the JSON had no "subject" object, because ActivitySubject.fromJson returns null
     * for null input.
     */
    private ActivitySubject subject;
    private ActivityObject object;

    public ActivityRecord(long datetime, boolean system, String operation,
                          ActivitySubject subject, ActivityObject object)
    {
        this.datetime = datetime;
        this.system = system;
        this.operation = operation;
        this.subject = subject;
        this.object = object;
    }

    public long getDatetime() {
        return this.datetime;
    }

    public boolean isSystem() {
        return this.system;
    }

    public String getOperation() {
        return this.operation;
    }

    public ActivitySubject getSubject() {
        return this.subject;
    }

    public ActivityObject getObject() {
        return this.object;
    }

    /**
     * Returns null only for null data. Absent keys give 0, false and the empty string instead of
     * exceptions, so {"operation":"x"} yields datetime 0, system false, operation "x" and a null
     * subject and object.
     */
    public static ActivityRecord fromJson(JSONObject data) {
        ActivityRecord result = null;

        if (data != null) {
            long datetime = data.optLong("datetime");
            boolean system = data.optBoolean("system");
            String operation = data.optString("operation");

            // optJSONObject returns null when the key is missing or holds a non-object, and the
            // nested fromJson turns that into a null field.
            ActivitySubject subject = ActivitySubject.fromJson(data.optJSONObject("subject"));
            ActivityObject object = ActivityObject.fromJson(data.optJSONObject("object"));

            result = new ActivityRecord(datetime, system, operation, subject, object);
        }

        return result;
    }

    /**
     * Subject side of the record, with fields and parsing the same as ActivityObject. The getters
     * return the stored lists themselves, so changes made through them show in the record.
     */
    public static class ActivitySubject {
        private String type;
        private ArrayList<Integer> tbIds;
        private ArrayList<Integer> networkIds;
        private String content;
        private String url;

        public ActivitySubject(String type, ArrayList<Integer> tbIds, ArrayList<Integer> networkIds,
                               String content, String url)
        {
            this.type = type;
            this.tbIds = tbIds;
            this.networkIds = networkIds;
            this.content = content;
            this.url = url;
        }

        public String getType() { return this.type; }
        public ArrayList<Integer> getTbIds() { return this.tbIds; }
        public ArrayList<Integer> getNetworkIds() { return this.networkIds; }
        public String getContent() { return this.content; }
        public String getUrl() { return this.url; }

        /**
         * Reads the "tbId" and "networkId" arrays into lists that are never null. A missing array
         * leaves an empty list, and an element optInt cannot read as an int becomes 0, so [5,"a"]
         * gives [5, 0].
         */
        public static ActivitySubject fromJson(JSONObject data) {
            ActivitySubject result = null;

            if (data != null) {
                String type = data.optString("type");
                String content = data.optString("content");
                String url = data.optString("url");

                JSONArray array;
                ArrayList<Integer> tbIds = new ArrayList<>();

                array = data.optJSONArray("tbId");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        tbIds.add(array.optInt(i));
                    }
                }

                ArrayList<Integer> networkIds = new ArrayList<>();

                array = data.optJSONArray("networkId");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        networkIds.add(array.optInt(i));
                    }
                }

                result = new ActivitySubject(type, tbIds, networkIds, content, url);
            }

            return result;
        }
    }

    /**
     * Object side of the record, parsed from the "object" key by the same rules as
     * ActivitySubject.
     */
    public static class ActivityObject {
        private String type;
        private ArrayList<Integer> tbIds;
        private ArrayList<Integer> networkIds;
        private String content;
        private String url;

        public ActivityObject(String type, ArrayList<Integer> tbIds, ArrayList<Integer> networkIds,
                               String content, String url)
        {
            this.type = type;
            this.tbIds = tbIds;
            this.networkIds = networkIds;
            this.content = content;
            this.url = url;
        }

        public String getType() { return this.type; }
        public ArrayList<Integer> getTbIds() { return this.tbIds; }
        public ArrayList<Integer> getNetworkIds() { return this.networkIds; }
        public String getContent() { return this.content; }
        public String getUrl() { return this.url; }

        /**
         * Same parsing as ActivitySubject.fromJson: null in gives null out; otherwise missing
         * arrays give empty lists and unreadable elements give 0.
         */
        public static ActivityObject fromJson(JSONObject data) {
            ActivityObject result = null;

            if (data != null) {
                String type = data.optString("type");
                String content = data.optString("content");
                String url = data.optString("url");

                JSONArray array;
                ArrayList<Integer> tbIds = new ArrayList<>();

                array = data.optJSONArray("tbId");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        tbIds.add(array.optInt(i));
                    }
                }

                ArrayList<Integer> networkIds = new ArrayList<>();

                array = data.optJSONArray("networkId");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        networkIds.add(array.optInt(i));
                    }
                }

                result = new ActivityObject(type, tbIds, networkIds, content, url);
            }

            return result;
        }
    }
}
