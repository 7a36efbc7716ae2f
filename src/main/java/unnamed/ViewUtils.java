/*
 * Static Android view helpers with no shared state beyond one constant attribute array. They cover
 * unit conversion and action bar, status bar and screen sizes read from resources, theme
 * attributes and the display. Others set backgrounds across API levels, convert drawables to
 * bitmaps, tint bitmaps and drawables, load default and themed drawables, hit-test screen points
 * against views and add case-insensitive highlight spans to text.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

public class ViewUtils {

    /**
     * Theme attribute used to resolve the action bar height
     */
    private static final int[] THEME_ATTR_ID = new int[] {
            R.attr.actionBarSize
    };

    /**
     * Scales by display density; 16dp at density 2.0 gives 32.0 px, returned as an unrounded
     * float.
     */
    public static float dpToPixels(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return pixels;
    }

    /**
     * Returns 0 for a null context, a missing theme or no typed array; otherwise the theme's
     * actionBarSize in pixels with the fraction dropped, so 147.6 becomes 147.
     */
    public static int getActionBarHeight(Context context) {
        if (context == null)
            return 0;

        float height = 0;
        Resources.Theme theme = context.getTheme();
        if (theme == null)
            return 0;

        TypedArray actionbarSizeTypedArray = theme.obtainStyledAttributes(THEME_ATTR_ID);
        if (actionbarSizeTypedArray == null)
            return 0;

        // Index 0 because THEME_ATTR_ID holds one attribute; a theme that does not define it
        // yields the default 0.
        height = actionbarSizeTypedArray.getDimension(0, 0);
        // The typed array is recycled once read and must not be touched afterwards.
        actionbarSizeTypedArray.recycle();

        return (int) height;
    }

    /**
     * Get status bar height in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimension by name; an id of 0 means it was not found, and the
        // method then returns 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            result = context.getResources().getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Sets the drawable as background of a view.
     */
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16, so older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > 15) { // JELLY_BEAN SUPPORT
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setBackgroundWithPadding(View view, Drawable drawable, int left, int top, int right, int bottom) {
        if (Build.VERSION.SDK_INT > 15) { // JELLY_BEAN SUPPORT
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }

        // Padding is applied after the background because setting a background can replace the
        // view's padding with the drawable's own padding.
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Converts a drawable to a bitmap.
     * @param drawable Drawable object.
     * @return Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap, not a copy, so drawing into the result changes the
        // drawable too.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1, so they are drawn into a 1x1 bitmap
        // instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        }
        Canvas canvas = new Canvas(bitmap);
        // Setting bounds to the canvas size makes the drawable fill the bitmap; this also changes
        // the drawable's own bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Creates a tinted BitmapDrawable with the provided resource id.
     * @param context Application context.
     * @param resId Resource identifier.
     * @param colorResId Resource identifier.
     * @return BitmapDrawable
     */
    public static BitmapDrawable tintBitmapResource(Context context, int resId, int colorResId) {
        Resources r = context.getResources();
        Bitmap fromBitmapResource = BitmapFactory.decodeResource(r, resId);
        Bitmap toBitmapResource = Bitmap.createBitmap(fromBitmapResource.getWidth(), fromBitmapResource.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(toBitmapResource);

        Paint colorPaint = new Paint();
        // MULTIPLY scales each pixel channel by the color's channel, so white areas take the color
        // and black stays black; a 255 channel against a 128 color channel gives 128.
        colorPaint.setColorFilter(
                new PorterDuffColorFilter(androidx.core.content.ContextCompat.getColor(context, colorResId), PorterDuff.Mode.MULTIPLY));

        canvas.drawBitmap(fromBitmapResource, 0, 0, colorPaint);
        // The decoded source is only needed for the copy and is recycled straight after drawing.
        fromBitmapResource.recycle();

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), toBitmapResource);
        return drawable;
    }

    public static Drawable getDefaultAvatarDrawable(Resources resources) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_account_circle_24dp, null);
        return drawable;
    }

    public static Drawable getDefaultGroupDrawable(Resources resources) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_organization_color_24dp, null);
        return drawable;
    }

    public static Drawable getDefaultNetworkDrawable(Resources resources) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_broadcast_24dp, null);
        return drawable;
    }

    public static Drawable getTintedDrawableFromContext(Context context, int drawableResId, int colorResId) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableResId, null);
        // Wrapping and mutating gives this drawable its own state, so the tint does not spread to
        // other drawables loaded from the same resource.
        drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable.mutate(), androidx.core.content.ContextCompat.getColor(context, colorResId));
        return drawable;
    }

    public static Drawable getTintedDrawable(Resources resources, int drawableResId, int color) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableResId, null);
        drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable.mutate(), color);
        return drawable;
    }

    public static Drawable getThemeSelectorDrawable(Context context) {
        // Resolves the attribute against the context's theme; getDrawable gives null if the theme
        // does not define it.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    public static Drawable getThemeRippleDrawable(Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    public static Drawable getThemeBackgroundDrawable(Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.actionBarItemBackground});
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    /**
     * Determine if screen coordinates are inside this view.
     *
     * @param view the view to test.
     * @param rect reused to hold the view's bounds on screen.
     * @param location reused to hold the view's location on screen.
     * @param x The X coordinate on screen.
     * @param y The Y coordinate on screen.
     * @return True if (x, y) is inside the view, false otherwise.
     */
    public static boolean isPointInView(View view, Rect rect, int[] location, int x, int y) {
        view.getDrawingRect(rect);
        view.getLocationOnScreen(location);
        // The drawing rect is in view-local coordinates, so shifting it by the screen location
        // gives screen bounds; a 50x40 view at (100, 200) becomes (100, 200, 150, 240), which
        // contains (120, 210).
        rect.offset(location[0], location[1]);
        return rect.contains(x, y);
    }

    public static SpannableStringBuilder highlightWithTextAppearance(Context context, String highlightedWord, SpannableStringBuilder sb, int stringResId) {
        // Case-insensitive match of the first occurrence only, using US lowercasing; for "Hello
        // World" and "world" the span covers 6 to 11, and with no match the text is returned
        // unchanged.
        int start = sb.toString().toLowerCase(Locale.US).indexOf(highlightedWord.toLowerCase(Locale.US));
        int end = start + highlightedWord.length();
        if (start != -1) {
            sb.setSpan(new TextAppearanceSpan(context, stringResId), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static SpannableStringBuilder highlightWithColor(String highlightedWord, SpannableStringBuilder sb, int color) {
        // Same first-match rule as highlightWithTextAppearance, but applies a text color span.
        int start = sb.toString().toLowerCase(Locale.US).indexOf(highlightedWord.toLowerCase(Locale.US));
        int end = start + highlightedWord.length();
        if (start != -1) {
            sb.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static SpannableStringBuilder highlightWithBackgroundColor(String highlightedWord, SpannableStringBuilder sb, int color) {
        // Same first-match rule, applying a background color span instead.
        int start = sb.toString().toLowerCase(Locale.US).indexOf(highlightedWord.toLowerCase(Locale.US));
        int end = start + highlightedWord.length();
        if (start != -1) {
            sb.setSpan(new BackgroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static int[] getScreenSize(Context context) {
        // Stays {0, 0} only if all three ways of reading the size report a zero dimension.
        int[] result = new int[] { 0, 0 };

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        result[0] = size.x;
        result[1] = size.y;

        // Fall back to other ways of reading the size when a dimension is zero
        if (!isNonZeroAt(result, 0, 1)) {
            // Second attempt: display metrics, used when getSize left either dimension at zero.
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            result[0] = metrics.widthPixels;
            result[1] = metrics.heightPixels;
        }

        if (!isNonZeroAt(result, 0, 1)) {
            // Last attempt: the deprecated width and height accessors, used only if the metrics
            // still gave a zero.
            result[0] = display.getWidth();
            result[1] = display.getHeight();
        }
        return result;
    }

    /**
     * True only when both chosen entries are nonzero, so one zero dimension triggers the next
     * fallback.
     */
    private static boolean isNonZeroAt(int[] values, int index1, int index2) {
        return values[index1] != 0 && values[index2] != 0;
    }
}
