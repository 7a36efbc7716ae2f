/*
 * Checked exception that carries an integer code, an error message string, or both.
 */
package unnamed;

public class ServiceException extends Exception {

	public static final int ERROR_CODE_1 = 1;
	public static final int ERROR_CODE_2 = 2;
	public static final int ERROR_CODE_3 = 3;
	public static final int ERROR_CODE_4 = 4;
	public static final int ERROR_CODE_5 = 5;
	public static final int ERROR_CODE_6 = 6;
	public static final int ERROR_CODE_7 = 7;

	public static final int ERROR_CODE_100 = 100;

	public static final int ERROR_CODE_101 = 101;
	public static final int ERROR_CODE_102 = 102;

	public static final int ERROR_CODE_104 = 104;
	public static final int ERROR_CODE_105 = 105;
	public static final int ERROR_CODE_106 = 106;

	public static final int ERROR_CODE_107 = 107;

	public static final int ERROR_CODE_108 = 108;

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when the message-only constructor is used, and errorMessage stays null when the
	 * code-only constructor is used.
	 */
	private int code;
	private String errorMessage;

	public ServiceException(int code) {
		super();
		this.code = code;
	}

	/**
	 * The message is kept in its own field and never passed to super, so getMessage from Throwable
	 * returns null. Callers must use getErrorMessage instead.
	 */
	public ServiceException(String errorMessage) {
		super();
		this.errorMessage = errorMessage;
	}

	public ServiceException(int code, String errorMessage) {
		super();
		this.code = code;
		this.errorMessage = errorMessage;
	}

	public int getCode() {
		return code;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
