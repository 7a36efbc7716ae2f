package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.squareup.picasso.Transformation;

/**
 * Image loader transformation that surrounds the bitmap with transparent margins, in pixels, given
 * as left, top, right and bottom.
 */
public class ImageTransform implements Transformation {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public ImageTransform(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth() + left + right,
                source.getHeight() + top + bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(source, left, top, null);
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "margins(" + left + "," + top + "," + right + "," + bottom + ")";
    }
}
