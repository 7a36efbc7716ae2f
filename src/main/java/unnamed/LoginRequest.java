/*
 * Collects login parameters as string pairs that subclasses set on construction and executors add
 * to before sending; getParams returns the live map.
 */
package unnamed;

import java.util.HashMap;

public abstract class LoginRequest {
	private HashMap<String, String> params;
	public LoginRequest() {
		params = new HashMap<String, String>();
	}
	public HashMap<String, String> getParams() {
		return params;
	}
	
	public void putParam(String key, String value) {
		params.put(key, value);
	}
	
	public Object getParam(String key) {
		return params.get(key);
	}
}
