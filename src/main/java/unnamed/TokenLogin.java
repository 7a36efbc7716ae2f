/*
 * Makes a login request from a token, sent as the authToken parameter.
 */
package unnamed;

public class TokenLogin extends LoginRequest {
	private String token;
	
	public TokenLogin(String token) {
		this.token = token;
		this.putParam("authToken", token);
	}
	
	public String getToken() {
		return token;
	}
}
