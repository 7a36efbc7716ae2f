/*
 * Holds one timestamped value from a provisioning change, together with an operation code.
 * fromJson reads timestamp, opt and value, and defaults absent ones to 0, 0 and an empty string.
 */
package unnamed;

import org.json.JSONObject;

public class TimedValue {
	public static final int OPT_NONE = 0;
	public static final int OPT_ADD = 1;
	public static final int OPT_REMOVE = 2;

	public long timestamp;
	public int opt;
	public String value;

	public TimedValue(long timestamp, int opt, String value) {
		this.timestamp = timestamp;
		this.opt = opt;
		this.value = value;
	}

	public static TimedValue fromJson(JSONObject jsonObject) {
		long timestamp = jsonObject.optLong("timestamp");
		int opt = jsonObject.optInt("opt");
		String value = jsonObject.optString("value");
		return new TimedValue(timestamp, opt, value);
	}
}
