/*
 * Holds a system message: an int code, a default text, and an optional task with an id, a list of
 * int ids and a reference string, all under a "systemMessage" JSON object. parseFields reads them
 * after the base class reads its own fields, and toJson writes the same layout back. toJsonObject
 * returns toJson unchanged.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessage extends PushMetaData {

    private int code;
    private String defaultContent;
    private Task task;

    public SystemMessage(byte[] bytes) {
        super(bytes);
    }

    public SystemMessage(String replyId) {
        super(replyId);
    }

    public SystemMessage(String replyId, boolean isGroup) {
        super(replyId, isGroup);
    }

    public SystemMessage(String msgId, JSONObject systemMessageEncoded) {
        super(12, msgId, systemMessageEncoded);
    }

    @Override
    protected void parseFields(JSONObject systemMessageEncoded, boolean fromServer) {

        super.parseFields(systemMessageEncoded, fromServer);

        JSONObject systemMessage = systemMessageEncoded.optJSONObject("systemMessage");
        // With no systemMessage object, code, defaultContent and task keep their previous values.
        if (systemMessage == null) {
            return;
        }

        code = systemMessage.optInt("code");
        defaultContent =
            systemMessage.optString("defaultContent");

        JSONObject encodedTask = systemMessage.optJSONObject("task");
        // task stays null when the JSON has no task object.
        if(encodedTask != null){
            int id = encodedTask.optInt("id");
            JSONArray tbIdsArray = encodedTask.optJSONArray("tbIds");
            // Stays null for a missing or empty array, so [] and an absent key both parse to null;
            // entries go through optInt, so [3, "5", "x"] gives {3, 5, 0}.
            int[] tbIds = null;
            if(tbIdsArray != null && tbIdsArray.length() > 0) {
                tbIds = new int[tbIdsArray.length()];
                for (int i = 0; i < tbIdsArray.length(); i++) {
                    tbIds[i] = tbIdsArray.optInt(i);
                }
            }
            String refId =
                encodedTask.optString("refId");
            task = new Task(id, tbIds, refId);
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDefaultContent() {
        return defaultContent;
    }

    public void setDefaultContent(String defaultContent) {
        this.defaultContent = defaultContent;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    @Override
    public JSONObject toJson(){

        JSONObject systemMessageEncoded = super.toJson();

        JSONObject encodedSystemMessage = new JSONObject();
        try {
            encodedSystemMessage.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            encodedSystemMessage.put("defaultContent",
                defaultContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(task != null) {
            JSONObject encodedSystemMessageTask = new JSONObject();
            try {
                // The Java field taskId is stored under the JSON key "id".
                encodedSystemMessageTask.put("id", task.taskId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray encodedSystemMessageTbIds = new JSONArray();
            // A null tbIds leaves the key out, while an empty non-null array is written as [];
            // parsing either one back gives null.
            if(task.tbIds != null) {
                for (int i = 0; i < task.tbIds.length; i++) {
                    encodedSystemMessageTbIds.put(task.tbIds[i]);
                }

                try {
                    encodedSystemMessageTask.put("tbIds", encodedSystemMessageTbIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                encodedSystemMessageTask.put("refId",
                    task.refId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encodedSystemMessage.put("task",
                    encodedSystemMessageTask);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            systemMessageEncoded.put("systemMessage",
                encodedSystemMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return systemMessageEncoded;
    }

    @Override
    public JSONObject toJsonObject(){
        return toJson();
    }

    /**
     * Public mutable fields; tbIds is stored by reference, not copied.
     */
    public static class Task {
        public int taskId;
        public int[] tbIds;
        public String refId;

        public Task(int taskId, int[] tbIds, String refId) {
            this.taskId = taskId;
            this.tbIds = tbIds;
            this.refId = refId;
        }
    }
}
