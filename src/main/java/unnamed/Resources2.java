/*
 * Exposes a string resource id from R under a nested holder class; both classes hold only
 * constants and cannot be instantiated.
 */
package unnamed;

/**
 * Resource ids used in place of the generated R class.
 */
public final class Resources2 {
    private Resources2() {
    }

    /**
     * String resource ids.
     */
    public static final class StringResources {
        public static final int app_name = R.string.app_name;

        private StringResources() {
        }
    }
}
