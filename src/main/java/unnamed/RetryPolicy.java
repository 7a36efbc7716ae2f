package unnamed;

/**
 * How many login attempts LoginRetrier makes and how long it waits after each failed one.
 */
public class RetryPolicy {
	private final int maxAttempts;
	private final long backOffMillis;

	public RetryPolicy(int maxAttempts, long backOffMillis) {
		this.maxAttempts = maxAttempts;
		this.backOffMillis = backOffMillis;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public long getBackOffMillis() {
		return backOffMillis;
	}
}
