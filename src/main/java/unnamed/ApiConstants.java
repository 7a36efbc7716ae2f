/*
 * Defines a single public constant holding the API version string.
 */
package unnamed;

public class ApiConstants {
    public static final String version = "1";
}
