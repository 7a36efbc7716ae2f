/*
 * Holds a status message with an int type and an int time, read from and written to a "status"
 * JSON object after the base class handles its own fields; toJsonObject returns toJson unchanged.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusMessage extends PushMetaData {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    private int type2;
    private int time;

    public int getType2() {
        return type2;
    }

    /**
     * Writes type2, which toJson stores under "type" and parseFields reads from "type".
     */
    public void setType(int type2) {
        this.type2 = type2;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public StatusMessage(byte[] bytes) {
        super(bytes);
    }

    public StatusMessage(String msgId, JSONObject typingEncoded) {
        super(8, msgId, typingEncoded);
    }

    @Override
    protected void parseFields(JSONObject statusEncoded, boolean fromServer) {

        super.parseFields(statusEncoded, fromServer);

        JSONObject status = statusEncoded.optJSONObject("status");
        // Without a status object, type2 and time keep their previous values; inside it, a missing
        // type or time becomes 0 through optInt.
        if (status == null) {
            return;
        }

        type2 = status.optInt("type");
        time = status.optInt("time");
    }

    @Override
    public JSONObject toJson(){

        JSONObject statusEncoded = super.toJson();

        JSONObject encodedStatus = new JSONObject();
        try {
            encodedStatus.put("type", type2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            encodedStatus.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            statusEncoded.put("status", encodedStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return statusEncoded;
    }

    @Override
    public JSONObject toJsonObject(){
        return toJson();
    }
}
