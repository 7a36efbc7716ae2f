/*
 * Checked exception that carries an ApiError. The one-argument constructor uses a fixed message,
 * and the error can be replaced after construction.
 */
package unnamed;

public class ApiException extends Exception {
	private ApiError error;

	public ApiException(ApiError error) {
		super("TB API Error");
		this.error = error;
	}

	public ApiException(ApiError error, String message) {
	    super(message);
        this.error = error;
    }

	public ApiError getError() {
		return error;
	}

	public void setError(ApiError error) {
		this.error = error;
	}
}
