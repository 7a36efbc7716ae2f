/*
 * Declares one login attempt, which LoginRetrier may call repeatedly with the same request.
 */
package unnamed;

public interface LoginExecutor {
	/**
	 * Request to login by executing this interface.
	 * @param loginRequest, it can be PasswordLogin or TokenLogin
	 * @return LoginResult object that holds an execution result.
	 */
	public LoginResult execute(LoginRequest loginRequest);
}
