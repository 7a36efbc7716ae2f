/*
 * Fixed image settings: JPEG output with a .jpg extension, and three quality levels of 50, 80 and
 * 100 on Bitmap.compress's 0–100 scale. It also sets size limits for originals, previews,
 * thumbnails, avatars and photos.
 */
package unnamed;

import android.graphics.Bitmap;

public class ImageConstants {
    public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    public static final String JPG_EXTENSION = ".jpg";
    public static final int LOW_QUALITY = 50;
    public static final int MAX_IMAGE_HEIGHT = 1600;
    public static final int MAX_IMAGE_WIDTH = 1600;
    public static final int MAX_ORIGINAL_SIZE = 1600;
    public static final int MEDIUM_QUALITY = 80;
    public static final int MIN_SAMPLE_SIZE = 10;
    public static final int PREVIEW_HEIGHT = 1024;
    public static final int PREVIEW_WIDTH = 1024;
    public static final int THUMBNAIL_SIZE = 200;
    public static final int AVATAR_WIDTH = 720;
    public static final int AVATAR_HEIGHT = 720;
    public static final int PHOTO_WIDTH = 720;
    public static final int PHOTO_HEIGHT = 720;
    public static final int HIGH_QUALITY = 100;

}
