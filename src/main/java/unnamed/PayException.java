/*
 * A checked exception for payment failures. It offers the usual message and cause constructors,
 * plus one that records which validation check failed.
 */
package unnamed;

public class PayException extends Exception {
    public static final String MSG_NOT_INITIALIZED = "You should payment for TapNGoPayment Object before call doPayment";
    public static final String MSG_WALLET_NOT_FOUND = "Cannot find Wallet on this device, or the installed Wallet do not support this SDK version";
    public static final String MSG_INVALID_STATEMENT = "PayStatement info not valid";

    /**
     * Set only by the (message, result) constructor and left null by every other constructor.
     */
    public ValidationResult validationResult;

    public PayException() {
        super();
    }

    public PayException(String message) {
        super(message);
    }

    public PayException(String message, ValidationResult result) {
        super(message);
        this.validationResult = result;
    }

    public PayException(String message, Throwable cause) {
        super(message, cause);
    }

    public PayException(Throwable cause) {
        super(cause);
    }
}
