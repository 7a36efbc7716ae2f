/*
 * Fluent builder that collects a context, a target ImageView, one WatermarkConfig and a tiled
 * flag, then hands the context, config and flag to a new Watermark in build. The configs list and
 * the view are not passed on, and config stays null unless setConfig was called before build.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class WatermarkBuilder {
    private Context context;
    private ImageView view;
    private boolean tiled = false;
    private WatermarkConfig config;
    private List<WatermarkConfig> configs = new ArrayList<>();

    private WatermarkBuilder(@NonNull Context context, @NonNull ImageView imageView) {
        this.context = context;
        this.view = imageView;
    }

    public static WatermarkBuilder create(Context context, ImageView imageView) {
        return new WatermarkBuilder(context, imageView);
    }

    public WatermarkBuilder setConfig(@NonNull WatermarkConfig config) {
        this.config = config;
        return this;
    }

    public WatermarkBuilder setTiled(boolean value) {
        this.tiled = value;
        return this;
    }

    /**
     * Returns the view's current bitmap, or null when there is no drawable; a drawable that is not
     * a BitmapDrawable throws ClassCastException.
     */
    public Bitmap getBitmap2() {
        view.invalidate();
        Bitmap bitmap = null;
        if (view.getDrawable() != null)
            bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();

        return bitmap;
    }

    public Watermark build() {
        return new Watermark(context, config, this.tiled);
    }
}
