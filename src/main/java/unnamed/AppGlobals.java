/*
 * Exposes a static LoadCallback through getGlobals; the field stays null until it is assigned.
 */
package unnamed;

public class AppGlobals extends NetworkConfigHolder {
    private static LoadCallback globals;

    public AppGlobals() {
    }

    public static LoadCallback getGlobals() {
        return globals;
    }
}
