/*
 * Calls the executor until a result reports success or the policy's attempt count runs out,
 * returning the last result; that is null when every attempt returned null or the count is zero or
 * less. Every failed attempt, the last included, is followed by a sleep of the backoff time, so
 * the default policy fails after at least two seconds.
 */
package unnamed;

public class LoginRetrier {
	
	public static LoginResult loginWithRetry(LoginRequest request, LoginExecutor executor, RetryPolicy retryPolicy) {
		assert(request != null);
		assert(executor != null);
		assert(retryPolicy != null);
		
		LoginResult lastLoginResult = null;
		int currentTry = 0;
		int maxRetry = retryPolicy.getMaxAttempts();
		long backOffMillis = retryPolicy.getBackOffMillis();
		
		while (currentTry < maxRetry) {
			DebugLog.logInfo("TeamworkLoginClient", "Login try: " + currentTry);
			
			lastLoginResult = executor.execute(request);

			if (lastLoginResult != null && lastLoginResult.getSuccess()) {
				DebugLog.logInfo("TeamworkLoginClient", "Login Success");
				break;
			}
			
			// if the login failed, then increase the retry counter
			currentTry++;
			DebugLog.logWarning("TeamworkLoginClient", "Login Fail. Retry: " + currentTry + "/" + maxRetry + " BackOff: " + backOffMillis);
			
			try {
				// An interrupt is only printed and the loop goes on.
				Thread.sleep(backOffMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(currentTry >= maxRetry) {
				DebugLog.logWarning("TeamworkLoginClient", "Login Fail. Abort Retry.");
			}
		}
		
		return lastLoginResult;
	}
	
	public static LoginResult login(LoginRequest request, LoginExecutor executor) {
		return loginWithRetry(request, executor, new DefaultRetryPolicy());
	}
	
}
