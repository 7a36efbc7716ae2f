package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats an amount as plain text with two decimals, for example 12.5 becomes "12.50".
 */
public class PriceFormatter {
    public static String format(double price) {
        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
