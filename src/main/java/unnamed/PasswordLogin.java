/*
 * Makes a login request from a username and password, kept as fields and also stored as the
 * username and password parameters that an executor sends.
 */
package unnamed;

public class PasswordLogin extends LoginRequest {
	private String username;
	private String password;
	
	public PasswordLogin(String username, String password) {
		super();
		this.username = username;
		this.password = password;
		this.putParam("username", username);
		this.putParam("password", password);
	}

	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
}
