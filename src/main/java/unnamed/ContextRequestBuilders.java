package unnamed;

import android.content.Context;

public class ContextRequestBuilders {
    /**
     * The context argument is not used; the result matches the no-argument overload.
     */
    public static LoadedImage.Builder createBuilder(Context context) {
        return new LoadedImage.Builder();
    }
}
