/*
 * Mutable settings for one watermark text, with chained setters that return the same instance.
 * WatermarkUtils.renderText reads it: the text size is in dp, alpha is applied only when within 0
 * to 255, the shadow is applied only when the radius or an offset is non-zero, and a font resource
 * id of 0 keeps the default typeface.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.ColorInt;
import androidx.annotation.FontRes;

public class WatermarkConfig {
    private String text;
    /**
     * 50 of 255, about 20 percent opacity.
     */
    private int alpha = 50;
    /**
     * Each instance gets its own default vector, but a Vec3 passed to the constructor or setOffset
     * is kept by reference.
     */
    private Vec3 offset = new Vec3(0, 0, 0);
    private double textSize = 20;
    /**
     * Opaque black; the background default below is fully transparent.
     */
    @ColorInt
    private int textColor = 0xFF000000;
    @ColorInt
    private int backgroundColor = 0x00000000;
    private Paint.Style style = Paint.Style.FILL;
    @FontRes
    private int fontResId = 0;
    /**
     * With all three shadow values at 0 no shadow layer is drawn, so the white default color has
     * no effect until setShadow sets one of them.
     */
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    @ColorInt
    private int shadowColor = Color.WHITE;

    public WatermarkConfig(String text) {
        this.text = text;
    }

    public WatermarkConfig(String text, Vec3 offset) {
        this.text = text;
        this.offset = offset;
    }

    public String getText() {
        return this.text;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public WatermarkConfig setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public Vec3 getOffset() {
        return this.offset;
    }

    public WatermarkConfig setOffset(Vec3 offset) {
        this.offset = offset;
        return this;
    }

    public double getTextSize() {
        return this.textSize;
    }

    public WatermarkConfig setTextSize(double size) {
        this.textSize = size;
        return this;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public WatermarkConfig setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public Paint.Style getStyle() {
        return this.style;
    }

    public WatermarkConfig setStyle(Paint.Style style) {
        this.style = style;
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public WatermarkConfig setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public int getFontResId() {
        return fontResId;
    }

    public WatermarkConfig setFontResId(@FontRes int resId) {
        this.fontResId = resId;
        return this;
    }

    /**
     * Changes the held Vec3 in place, so a vector also held by the caller or by another config
     * changes too.
     */
    public WatermarkConfig setOffsetX(double x) {
        this.offset.setX(x);
        return this;
    }

    public WatermarkConfig setOffsetY(double y) {
        this.offset.setY(y);
        return this;
    }

    public WatermarkConfig setOffsetZ(double z) {
        this.offset.setZ(z);
        return this;
    }

    public WatermarkConfig setShadow(float radius, float dx, float dy, @ColorInt int shadowColor) {
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = shadowColor;
        return this;
    }
}
