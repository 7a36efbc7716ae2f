/*
 * Fixes the retry policy at one attempt with a two-second backoff; LoginRetrier.login uses it.
 */
package unnamed;

public class DefaultRetryPolicy extends RetryPolicy {

	/**
	 * The default maximum number of attempts.
	 */
	private static final int MAX_ATTEMPTS = 1;
	
	/**
	 * The default backoff time between each attempt.
	 */
	private static final long BACKOFF_MILLIS = 2000L;

	public DefaultRetryPolicy() {
		super(MAX_ATTEMPTS, BACKOFF_MILLIS);
	}

}
