/*
 * Shared, non-final timeouts in milliseconds: three and twenty seconds.
 */
package unnamed;

public class UiTimings {
    public static int SHORT_TIMEOUT_MS = 3000;
    public static int LONG_TIMEOUT_MS = 20000;
}
