/*
 * A JSONObject whose duration key is read and written as a long; a missing key reads as 0.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class DurationObject extends JSONObject {
	
	public void setDuration(long offset) {
		try {put("duration", offset);} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public long getDuration() {
		return optLong("duration");
	}
}
