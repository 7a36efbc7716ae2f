package unnamed;

/**
 * Picks the payment gateway environment from PaymentConfig.environment.
 */
public class EnvironmentConfig {
    /**
     * The "testing" environment uses the sandbox gateway; any other value uses production.
     */
    public static boolean isSandbox() {
        return "testing".equals(PaymentConfig.environment);
    }
}
