package unnamed;

/**
 * Receives the result of an image load.
 */
public interface LoadCallback {
    public void onLoaded(LoadedImage bitmap);
}
