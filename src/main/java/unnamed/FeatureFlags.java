/*
 * Two mutable global switches for encryption, both on by default.
 */
package unnamed;

public class FeatureFlags {

    public static boolean dbEncryptionEnabled = true;

    public static boolean fileEncryptionEnabled = true;

    public FeatureFlags() {
    }

}
