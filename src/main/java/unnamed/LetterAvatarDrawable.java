package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Avatar for a contact or group without a picture: a filled circle with the first letter of the
 * name. The colour is picked from a fixed palette by id, so one contact or group always gets the
 * same colour; groups take the palette from the other end so a group and a contact with the same
 * id differ.
 */
public class LetterAvatarDrawable extends Drawable {

    private static final int[] PALETTE = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD,
            0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
            0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D,
            0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE
    };

    private final int size;
    private final String letter;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    /**
     * @param size  intrinsic width and height in pixels
     * @param id    contact or group id that picks the background colour
     * @param group whether the id is a group id
     * @param name  display name whose first letter is drawn
     */
    public LetterAvatarDrawable(Context context, int size, int id, boolean group, String name) {
        this(context, size, colorFor(id, group), Color.WHITE, name);
    }

    /**
     * @param backgroundColor colour of the circle
     * @param textColor       colour of the letter
     */
    public LetterAvatarDrawable(Context context, int size, int backgroundColor, int textColor, String name) {
        this.size = size;
        this.letter = firstLetter(name);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static int colorFor(int id, boolean group) {
        int index = (int) (Math.abs((long) id) % PALETTE.length);
        return group ? PALETTE[PALETTE.length - 1 - index] : PALETTE[index];
    }

    private static String firstLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "#";
        }
        int end = trimmed.offsetByCodePoints(0, 1);
        return trimmed.substring(0, end).toUpperCase(Locale.getDefault());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float diameter = Math.min(bounds.width(), bounds.height());
        float radius = diameter / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        textPaint.setTextSize(diameter * 0.45f);
        textPaint.getTextBounds(letter, 0, letter.length(), textBounds);
        canvas.drawText(letter, cx, cy - textBounds.exactCenterY(), textPaint);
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
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
