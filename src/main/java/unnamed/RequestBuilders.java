package unnamed;

public class RequestBuilders {
    /**
     * Returns a fresh builder on every call, so builders are never shared.
     */
    public static LoadedImage.Builder createBuilder() {
        return new LoadedImage.Builder();
    }
}
