/*
 * Holds an error reported by the server: a message, an integer code, an extended message, a value
 * and an optional JSON object of extra details, all kept in final fields. ApiHelper builds one
 * from the "error" object of a reply, and toJsonString renders it as indented JSON for logging.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {
    private final String message;
	private final int messageCode;
	private final String extMessage;
	private final String value;
    private final JSONObject extraInfo;

    public ApiError(String message, int messageCode, String extMessage, String value, JSONObject extraInfo) {
    	this.message = message;
    	this.messageCode = messageCode;
    	this.extMessage = extMessage;
    	this.value = value;
    	this.extraInfo = extraInfo;
    }

    public String getMessage() {
        return message;
    }

	public int getMessageCode() {
		return messageCode;
	}

	public String getExtMessage() {
	    return extMessage;
	}

    public String getValue() {
        return value;
    }

    public JSONObject getExtraInfo() {
        return extraInfo;
    }

	/**
	 * If the JSON library throws, the error is printed and an empty string is returned, so the
	 * result is never null.
	 */
	public static String toJsonString(ApiError err) {
		String retval = "";
        try {
			JSONObject obj = new JSONObject();
			obj.put("message", err.getMessage());
			obj.put("messageCode", err.getMessageCode());
            obj.put("extMessage", err.getExtMessage());
            obj.put("value", err.getValue());
            // extraInfo is stored as its string form, or as the literal "NULL" when absent, rather
            // than as a nested object.
            obj.put("extraInfo", err.getExtraInfo() != null ? err.getExtraInfo().toString() : "NULL");
			// Uses an indent of three spaces per nesting level.
			retval = obj.toString(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retval;
	}
}
