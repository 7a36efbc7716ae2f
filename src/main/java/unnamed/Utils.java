/*
 * Holds no members, and the private constructor prevents any instance from being created.
 */
package unnamed;

public final class Utils {
    private Utils() {
    }
}
