/*
 * Renders a WatermarkConfig's text into a bitmap, scales bitmaps to fit a square, and writes
 * bitmaps as PNG files. renderText sizes the bitmap from the paint's font metrics and measured
 * text width, then draws a StaticLayout over a background fill.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WatermarkUtils {
    public static String TAG = "WatermarkUtils";

    public static Bitmap renderText(Context context, WatermarkConfig config) {
        TextPaint paint = new TextPaint();
        paint.setColor(config.getTextColor());
        paint.setStyle(config.getStyle());

        if (config.getAlpha() >= 0 && config.getAlpha() <= 255)
            paint.setAlpha(config.getAlpha());

        // The dp size is converted to pixels and truncated; on a display with density 2.0 the
        // default 20 becomes 40 px.
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) config.getTextSize(), context.getResources().getDisplayMetrics()));

        if (config.getShadowRadius() != 0 || config.getShadowDx() != 0 || config.getShadowDy() != 0)
            paint.setShadowLayer(config.getShadowRadius(), config.getShadowDx(), config.getShadowDy(), config.getShadowColor());

        if (config.getFontResId() != 0)
            paint.setTypeface(ResourcesCompat.getFont(context, config.getFontResId()));

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(5f);

        int height = (int) (-paint.ascent() + 1);
        Rect bounds = new Rect();
        paint.getTextBounds(config.getText(), 0, config.getText().length(), bounds);
        // Example: bounds 100 px wide and a measured width of 98 give 120, which exceeds 98, so
        // the width becomes 158; with a measured width of 130 the width stays 120.
        int width = bounds.width() + 20;
        int measuredTextWidth = (int) paint.measureText(config.getText());
        if (width > measuredTextWidth) {
            width = measuredTextWidth + 60;
        }

        // The layout wraps at the measured width with a line spacing multiplier of 2 plus 2 px,
        // and its line count scales the height.
        StaticLayout textLayout = new StaticLayout(config.getText(), 0, config.getText().length(), paint, measuredTextWidth, Layout.Alignment.ALIGN_NORMAL, 2f, 2f, false);
        int heightNumber = textLayout.getLineCount();

        int density = 80;
        int hoop = (int) ViewUtils.dpToPixels(context, (float) density);
        // Each line gets the ascent-based height plus descent plus 80 dp of padding, truncated to
        // int; e.g. ascent −30 and descent 8 give (31 + 8 + hoop) per line, times the line count.
        height = ((int) ((float) height + paint.descent()) + hoop) * heightNumber;

        // The 1×1 bitmap is kept when either size is not positive, since createBitmap rejects such
        // sizes.
        Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        if (width > 0 && height > 0)
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        canvas.drawColor(config.getBackgroundColor());
        textLayout.draw(canvas);
        return image;
    }

    /**
     * Fits the bitmap inside a wantedWidth square, keeping aspect ratio and enlarging small ones
     * too: 400×200 with 100 gives scale 0.25 and 100×50.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth) {
        float output = Math.min(wantedWidth / (float) bitmap.getWidth(), wantedWidth / (float) bitmap.getHeight());
        int width = Math.round((float) bitmap.getWidth() * output);
        int height = Math.round((float) bitmap.getHeight() * output);

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void saveBitmap(Bitmap bitmap, String prefix, boolean autoname) {
        // Unmounted storage is only logged; the write is still attempted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            DebugLog.logError(TAG, "SD card is not available/writable right now.");

        FileOutputStream out = null;
        // Locale.US keeps the digits ASCII; with one-second resolution, two autonamed saves in the
        // same second write the same file.
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Calendar.getInstance().getTime());
        try {
            // The prefix is concatenated directly, so it must carry the directory and any trailing
            // separator.
            if (autoname)
                out = new FileOutputStream(prefix + time + ".png");
            else
                out = new FileOutputStream(prefix + "watermarked.png");

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    }
}
