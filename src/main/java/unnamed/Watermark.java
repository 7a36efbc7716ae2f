package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A text watermark made from a WatermarkConfig: the text is drawn into its bitmap when the
 * watermark is created. A tiled watermark is meant to repeat across the image it marks.
 */
public class Watermark {
    private final Context context;
    private final WatermarkConfig config;
    private final boolean tiled;
    private final Bitmap bitmap;

    /**
     * A null config gives a watermark with no bitmap.
     */
    public Watermark(Context context, WatermarkConfig config, boolean tiled) {
        this.context = context;
        this.config = config;
        this.tiled = tiled;
        this.bitmap = config != null ? WatermarkUtils.renderText(context, config) : null;
    }
}
