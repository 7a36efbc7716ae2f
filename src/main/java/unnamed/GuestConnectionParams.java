package unnamed;

/**
 * Login request of a guest. It carries only the common parameters put on every login request;
 * the server's "authToken", if any, is kept as the session's auth token.
 */
public class GuestConnectionParams extends LoginRequest {
	public GuestConnectionParams() {
		super();
	}
}
