package unnamed;

/**
 * Request timestamps for the payment gateway.
 */
public class TimeUtil {
    /**
     * Current time in seconds since the epoch, as text.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }
}
