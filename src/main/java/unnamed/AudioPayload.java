/*
 * Extends the push metadata payload with an audio duration and a sample count, read from JSON and
 * written back to it through the parent's parse and serialize hooks.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPayload extends PushMetaData {
	
	private int duration;
	private int numSamples;
	
	public AudioPayload(byte[] data) {
		super(data);
	}
	public AudioPayload(String data) {
		super(data);
	}
	public AudioPayload(String content, boolean compressed) {
		super(content, compressed);
	}
	public AudioPayload(String checkSum, JSONObject contentData) {
		// Type 2 is the code that SocketMessageTask maps to this class when it parses a body.
		super(2, checkSum, contentData);
	}
	
	@Override
	protected void parseFields(JSONObject data, boolean contentCompressed) {
		super.parseFields(data, contentCompressed);
		// optInt yields 0 when a key is missing or not numeric, so absent fields read as 0.
		duration = data.optInt("duration");
		numSamples = data.optInt("numSamples");
	}
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	
	public int getNumSamples() { return numSamples; }
	public void setNumSamples(int numSamples) { this.numSamples = numSamples; }
	
	@Override
	public JSONObject toJson() {
		JSONObject document = super.toJson();
		try {document.put("duration", duration);} catch (JSONException e) { e.printStackTrace(); }
		return document;
	}
	@Override
	public JSONObject toJsonObject() {
		// Built on toJson, so this form carries both duration and numSamples, while toJson carries
		// only duration.
		JSONObject document = toJson();
		try {document.put("numSamples", numSamples);} catch (JSONException e) { e.printStackTrace(); }
		return document;
	}
	
	public static JSONObject withDuration(JSONObject document, int duration) {
		JSONObject payload = PushMetaData.copyReplyTree(document, duration);
		// The duration key ends up holding the source document's own value, or 0 when it has none,
		// whatever the duration argument is.
		try {payload.put("duration", document.optInt("duration"));} catch (JSONException e) { e.printStackTrace(); }
		return payload;
	}
	
	
}
