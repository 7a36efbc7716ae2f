/*
 * Chooses a display color from a palette helper, classifies colors as dark or light by relative
 * luminance, and formats colors as hex text.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

public class ColorUtils {

    /**
     * Starts from the material_500_dark_cyan resource as the fallback and takes the first of
     * vibrant, dark, light and muted that differs from it and is neither -1 (0xFFFFFFFF, opaque
     * white) nor 0 (fully transparent); if none qualifies, the fallback is returned. Vibrant and
     * muted are read before normalize is called, light and dark after it.
     */
    public static int pickBestColor(Context context, PaletteHelper paletteHelper) {
        int startColor = ContextCompat.getColor(context, R.color.material_500_dark_cyan);

        paletteHelper.setBaseColor(startColor);

        int vibrant = paletteHelper.getVibrant(startColor);

        int muted = paletteHelper.getMuted(startColor);

        paletteHelper.normalize(startColor);

        int light = paletteHelper.getLight(startColor);
        int dark = paletteHelper.getDark(startColor);

        int bestColor = startColor;

        if (vibrant != startColor && vibrant != -1 && vibrant != 0){
            bestColor = vibrant;
        }else if (dark != startColor && dark != -1 && dark != 0){
            bestColor = dark;
        }else if (light != startColor && light != -1 && light != 0){
            bestColor = light;
        }else if (muted != startColor && muted != -1 && muted != 0){
            bestColor = muted;
        }

        return bestColor;
    }

    public static boolean isDark(Context context, int color){

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        boolean isDark = false;

        double[] RsRGB = {
                red/255.0,
                green/255.0,
                blue/255.0
        };

        for (int i=0; i<RsRGB.length; i++) {

            if (RsRGB[i] <= 0.03928) {
                RsRGB[i] = RsRGB[i]/12.92;
            } else {
                RsRGB[i] = Math.pow((RsRGB[i]+0.055)/1.055,2.4);
            }
        }

        // For the BT709 colorspace, the relative luminance is
        // a weighted sum of the linearised channels.

        double R = 0.2126;
        double G = 0.7152;
        double B = 0.0722;

        // Example: mid grey 128 gives 0.502 per channel, linearised to ((0.502 + 0.055) /
        // 1.055)^2.4 ≈ 0.216; since the weights sum to 1, the luminance is also 0.216.
        double luminance = R*RsRGB[0] + G*RsRGB[1] + B*RsRGB[2];

        // For a foreground color of #000000 (black) we get
        // 0.2126 x 0.00000 + 0.7152 x 0.00000 + 0.0722 x 0.00000
        // = 0.0000 as the result.

        isDark = Double.compare(luminance, 0.179) <= 0;

        // True when luminance is at most 0.179, so the grey above, at 0.216, counts as light.
        return isDark;
    }

    public static String toHex(int color){
        // Drops the alpha byte: 0x80FF8000 becomes #FF8000.
        return String.format("#%06X", (0xFFFFFF & color));
    }

}
