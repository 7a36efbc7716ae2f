package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Placeholder thumbnail of a fixed size: a filled rectangle with one letter in its middle. The
 * colour follows the letter, so the same letter always gets the same colour.
 */
public class LetterDrawable extends Drawable {

    private static final int[] PALETTE = {
            0xFFE57373, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7,
            0xFF4DB6AC, 0xFFAED581, 0xFFFFB74D, 0xFFA1887F
    };

    private final int width;
    private final int height;
    private final String letter;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public LetterDrawable(int width, int height, char letter) {
        this.width = width;
        this.height = height;
        this.letter = String.valueOf(Character.toUpperCase(letter));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(PALETTE[Math.abs(Character.toUpperCase(letter)) % PALETTE.length]);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, backgroundPaint);
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.5f);
        textPaint.getTextBounds(letter, 0, letter.length(), textBounds);
        canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
