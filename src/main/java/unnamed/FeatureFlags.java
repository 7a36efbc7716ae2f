package unnamed;

public class FeatureFlags {

    public static boolean featureA = true;

    public static boolean featureB = true;

    public FeatureFlags() {
    }

}
