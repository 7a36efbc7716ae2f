/*
 * Holds one login attempt's outcome: the success flag, the raw response JSON, and the account
 * built from the response's error object, which may be null.
 */
package unnamed;

import org.json.JSONObject;

public final class LoginResult {
	// 登陆状态
	private boolean success;
	// 返回数据
	private JSONObject data;
	// 登陆用户
	private Account user;
	
	public LoginResult(boolean success, JSONObject data, Account user) {
		super();
		this.success = success;
		this.data = data;
		this.user = user;
	}
	
	public boolean getSuccess() {
		return success;
	}
	
	public JSONObject getData() {
		return data;
	}

	public Account getUser() {
		return user;
	}
}
