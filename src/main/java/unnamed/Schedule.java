/*
 * Models an optional pair of triggers, a repeating period and a fixed date, each with an action
 * type, parsed from JSON and written back under the keys "period" and "date". Either trigger may
 * be null, and toJson writes only the ones present.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule {
	
	public static final String ACTION_DELETE	= "delete";
	
	private PeriodTrigger period;
	private DateTrigger date;	
	
	public Schedule(JSONObject data) {
		JSONObject periodData = data.optJSONObject("period");
		if (periodData != null) this.period = new PeriodTrigger(periodData);
		JSONObject dateData = data.optJSONObject("date");
		if (dateData != null) this.date = new DateTrigger(dateData);
	}
	/**
	 * Unparseable text has its exception logged and leaves both triggers null rather than
	 * throwing.
	 */
	public Schedule(String document) {
		JSONObject data = null;
		try {
			data = new JSONObject(document);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (data != null) {
			JSONObject periodData = data.optJSONObject("period");
			if (periodData != null) this.period = new PeriodTrigger(periodData);
			JSONObject dateData = data.optJSONObject("date");
			if (dateData != null) this.date = new DateTrigger(dateData);
		}
	}
	public Schedule(PeriodTrigger period, DateTrigger date) {
		this.period = period;
		this.date = date;
	}
	public PeriodTrigger getPeriod() { return period; }
	public DateTrigger getDate() { return date; }
	
	public JSONObject toJson() {
		JSONObject document = new JSONObject();
		if (period != null) {
			try {document.put("period", period.toJson());} catch (JSONException e) { e.printStackTrace(); }
		}
		if (date != null) {
			try {document.put("date", date.toJson());} catch (JSONException e) { e.printStackTrace(); }
		}
		return document;
	}
	
	public static class PeriodTrigger {
		
		public static final String ACTION_ON_READ	= "onRead";
		
		private String type;
		private int value;
		private String actionType;
		
		public PeriodTrigger(JSONObject data) {
			// Missing keys read as "" for type and 0 for value, and without an "actions" object
			// the action type stays null.
			this.type = data.optString("type");
			this.value = data.optInt("value");
			JSONObject action = data.optJSONObject("actions");
			if (action != null) {
				this.actionType = action.optString("type");
			}
		}
		public PeriodTrigger(String type, int value, String actionType) {
			this.type = type;
			this.value = value;
			this.actionType = actionType;
		}
		public String getType() { return type; }
		public int getValue() { return value; }
		public String getActionType() { return actionType; }
		
		public JSONObject toJson() {
			JSONObject document = new JSONObject();
			// org.json's put removes a key when given a null value, so a null type is left out and
			// a null action type leaves actions as an empty object. Parsing that output back
			// yields "" for both.
			try {document.put("type", type);} catch (JSONException e) { e.printStackTrace(); }
			try {document.put("value", value);} catch (JSONException e) { e.printStackTrace(); }
			JSONObject action = new JSONObject();
			try {action.put("type", actionType);} catch (JSONException e) { e.printStackTrace(); }
			try {document.put("actions", action);} catch (JSONException e) { e.printStackTrace(); }
			return document;
		}
	}
	
	/**
	 * A date trigger reads its value as a long, and its JSON has no type of its own, only the
	 * action type under "actions".
	 */
	public static class DateTrigger {
		
		private long value;
		private String type;
		
		public DateTrigger(JSONObject data) {
			this.value = data.optLong("value");
			JSONObject action = data.optJSONObject("actions");
			if (action != null) {
				this.type = action.optString("type");
			}
		}
		public DateTrigger(long value, String type) {
			this.value = value;
			this.type = type;
		}
		public long getValue() { return value; }
		public String getType() { return type; }
		
		public JSONObject toJson() {
			JSONObject document = new JSONObject();
			try {document.put("value", this.value);} catch (JSONException e) { e.printStackTrace(); }
			JSONObject action = new JSONObject();
			// As in PeriodTrigger, a null type leaves an empty actions object, which parses back
			// as "".
			try {action.put("type", type);} catch (JSONException e) { e.printStackTrace(); }
			try {document.put("actions", action);} catch (JSONException e) { e.printStackTrace(); }
			return document;
		}
	}
}
