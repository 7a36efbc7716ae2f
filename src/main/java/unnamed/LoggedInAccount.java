/*
 * Makes an API error record usable as an Account by copying its message, code, extended message,
 * value and extra info; ApiLoginExecutor builds results' accounts this way.
 */
package unnamed;

import org.json.JSONObject;

public class LoggedInAccount extends ApiError implements Account {
	
	public LoggedInAccount(ApiError error) {
		super(error.getMessage(), error.getMessageCode(), error.getExtMessage(), error.getValue(), error.getExtraInfo());
	}
	
	public LoggedInAccount(String message, int messageCode, String extMessage,
			String value, JSONObject extJSONObject) {
		super(message, messageCode, extMessage, value, extJSONObject);
	}
	
}
