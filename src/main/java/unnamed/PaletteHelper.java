package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks representative colours from a bitmap: the most common vibrant, muted, light and dark
 * colours. Pixels are sampled on a grid of at most 64 x 64 points and grouped into coarse colour
 * buckets; each swatch is the average colour of its most populated bucket.
 */
public class PaletteHelper {

    public interface PaletteListener {
        /**
         * Called on a background thread once the colours are known.
         */
        void onGenerated(PaletteHelper palette);
    }

    private static final int SAMPLE_GRID = 64;

    private Integer vibrant;
    private Integer muted;
    private Integer light;
    private Integer dark;
    private Integer baseColor;

    /**
     * Reads the bitmap off the main thread. The bitmap must stay unrecycled until the listener is
     * called.
     */
    public static void generate(final Bitmap bitmap, final PaletteListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                PaletteHelper palette = from(bitmap);
                if (listener != null) {
                    listener.onGenerated(palette);
                }
            }
        });
    }

    public static PaletteHelper from(Bitmap bitmap) {
        PaletteHelper palette = new PaletteHelper();
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return palette;
        }

        Map<Integer, long[]> vibrantBuckets = new HashMap<>();
        Map<Integer, long[]> mutedBuckets = new HashMap<>();
        Map<Integer, long[]> lightBuckets = new HashMap<>();
        Map<Integer, long[]> darkBuckets = new HashMap<>();

        int stepX = Math.max(1, bitmap.getWidth() / SAMPLE_GRID);
        int stepY = Math.max(1, bitmap.getHeight() / SAMPLE_GRID);
        float[] hsl = new float[3];
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                toHsl(pixel, hsl);
                float saturation = hsl[1];
                float lightness = hsl[2];
                Map<Integer, long[]> target;
                if (lightness > 0.7f) {
                    target = lightBuckets;
                } else if (lightness < 0.3f) {
                    target = darkBuckets;
                } else if (saturation >= 0.35f) {
                    target = vibrantBuckets;
                } else {
                    target = mutedBuckets;
                }
                add(target, pixel);
            }
        }

        palette.vibrant = dominant(vibrantBuckets);
        palette.muted = dominant(mutedBuckets);
        palette.light = dominant(lightBuckets);
        palette.dark = dominant(darkBuckets);
        return palette;
    }

    /**
     * A swatch that is (nearly) the base colour counts as missing from then on.
     */
    public void setBaseColor(int color) {
        baseColor = color;
        vibrant = dropIfBase(vibrant);
        muted = dropIfBase(muted);
        light = dropIfBase(light);
        dark = dropIfBase(dark);
    }

    /**
     * Drops a light swatch that is almost white and a dark swatch that is almost black, so the
     * given colour is returned for them instead.
     */
    public void normalize(int color) {
        float[] hsl = new float[3];
        if (light != null) {
            toHsl(light, hsl);
            if (hsl[2] > 0.95f) {
                light = color;
            }
        }
        if (dark != null) {
            toHsl(dark, hsl);
            if (hsl[2] < 0.05f) {
                dark = color;
            }
        }
    }

    public int getVibrant(int defaultColor) {
        return vibrant != null ? vibrant : defaultColor;
    }

    public int getMuted(int defaultColor) {
        return muted != null ? muted : defaultColor;
    }

    public int getLight(int defaultColor) {
        return light != null ? light : defaultColor;
    }

    public int getDark(int defaultColor) {
        return dark != null ? dark : defaultColor;
    }

    private Integer dropIfBase(Integer color) {
        if (color == null || baseColor == null) {
            return color;
        }
        int dr = Color.red(color) - Color.red(baseColor);
        int dg = Color.green(color) - Color.green(baseColor);
        int db = Color.blue(color) - Color.blue(baseColor);
        return dr * dr + dg * dg + db * db < 16 * 16 ? null : color;
    }

    private static void add(Map<Integer, long[]> buckets, int pixel) {
        // 4 bits per channel gives 4096 buckets.
        int key = ((Color.red(pixel) >> 4) << 8) | ((Color.green(pixel) >> 4) << 4) | (Color.blue(pixel) >> 4);
        long[] sums = buckets.get(key);
        if (sums == null) {
            sums = new long[4];
            buckets.put(key, sums);
        }
        sums[0] += Color.red(pixel);
        sums[1] += Color.green(pixel);
        sums[2] += Color.blue(pixel);
        sums[3]++;
    }

    private static Integer dominant(Map<Integer, long[]> buckets) {
        long[] best = null;
        for (long[] sums : buckets.values()) {
            if (best == null || sums[3] > best[3]) {
                best = sums;
            }
        }
        if (best == null) {
            return null;
        }
        return Color.rgb((int) (best[0] / best[3]), (int) (best[1] / best[3]), (int) (best[2] / best[3]));
    }

    private static void toHsl(int color, float[] out) {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float l = (max + min) / 2f;
        float h;
        float s;
        if (delta == 0f) {
            h = 0f;
            s = 0f;
        } else {
            if (max == r) {
                h = ((g - b) / delta) % 6f;
            } else if (max == g) {
                h = ((b - r) / delta) + 2f;
            } else {
                h = ((r - g) / delta) + 4f;
            }
            s = delta / (1f - Math.abs(2f * l - 1f));
        }
        h = (h * 60f) % 360f;
        if (h < 0) {
            h += 360f;
        }
        out[0] = h;
        out[1] = Math.min(1f, s);
        out[2] = l;
    }
}
