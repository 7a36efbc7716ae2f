/*
 * Pairs a User with its ConnectionProfile in a plain mutable holder. Gson maps the fields to the
 * JSON keys "user" and "sessionInfo" through @SerializedName, so renaming the Java fields leaves
 * the JSON format unchanged.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
public class UserSessionHolder {

	@SerializedName("user")
	private User user;

	@SerializedName("sessionInfo")
	private ConnectionProfile sessionInfo;

	public UserSessionHolder(User user, ConnectionProfile sessionInfo) {
		this.user = user;
		this.sessionInfo = sessionInfo;
	}

	public ConnectionProfile getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(ConnectionProfile sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}


}
