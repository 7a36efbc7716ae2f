package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Decoding images at a reduced size, turning them upright by their EXIF orientation, scaling,
 * cropping and compressing them.
 */
public class BitmapUtils {

    /**
     * Width and height of the image in the file, read without decoding it; -1 each when unreadable.
     */
    public static Pair<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return Pair.create(options.outWidth, options.outHeight);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the file, subsampled so it is not much larger than the requested size; null when it
     * cannot be decoded.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Like decodeSampledFile, but the requested size applies to the image as it will be shown
     * after turning it by its EXIF orientation (the bitmap itself is not turned).
     */
    public static Bitmap decodeSampledFileOriented(String path, int maxWidth, int maxHeight) {
        if (isSideways(readOrientation(path))) {
            return decodeSampledFile(path, maxHeight, maxWidth);
        }
        return decodeSampledFile(path, maxWidth, maxHeight);
    }

    public static Bitmap decodeSampledUri(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Downloads the image at url into the file tempPath, then decodes that file subsampled.
     * Returns null for a malformed url; throws FileNotFoundException when nothing was downloaded.
     */
    public static Bitmap decodeSampledFromStream(String url, String tempPath, int reqWidth, int reqHeight) throws FileNotFoundException {
        URL imageUrl;
        try {
            imageUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        FileUtil.downloadFile(imageUrl, tempPath, false);
        if (!new File(tempPath).exists()) {
            throw new FileNotFoundException(tempPath);
        }
        return decodeSampledFile(tempPath, reqWidth, reqHeight);
    }

    /**
     * The EXIF orientation tag of the file (ExifInterface.ORIENTATION_*); ORIENTATION_UNDEFINED
     * when the file has none or cannot be read.
     */
    public static int readOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    private static boolean isSideways(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * Turns the bitmap upright for the EXIF orientation. Returns the same bitmap when no turn is
     * needed, otherwise a new one (the input is left as it is).
     */
    public static Bitmap rotateByExif(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, to fit in maxWidth x maxHeight. Returns the
     * same bitmap when it already fits.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The bitmap as JPEG bytes; null for a null bitmap.
     */
    public static byte[] compressToJpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A square cut from the middle of the bitmap, shown inside a circle on a transparent
     * background; always a new bitmap.
     */
    public static Bitmap cropToCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }

    /**
     * Compresses the image file, upright, to at most maxFileSize bytes. It tries, in turn, the image
     * fitted in width x height at imageQuality, fitted in imageMaxWidth x imageMaxHeight at
     * imageQuality, and fitted in thumbnailMaxWidth x thumbnailMaxHeight at thumbnailQuality, and
     * returns the first that is small enough; null when none is or the file cannot be decoded.
     */
    public static ByteArrayOutputStream compressToSize(String path, Bitmap.CompressFormat format, int maxFileSize,
                                                       int width, int height,
                                                       int imageMaxWidth, int imageMaxHeight,
                                                       int thumbnailMaxWidth, int thumbnailMaxHeight,
                                                       int imageQuality, int thumbnailQuality) {
        int[][] attempts = {
                {width, height, imageQuality},
                {imageMaxWidth, imageMaxHeight, imageQuality},
                {thumbnailMaxWidth, thumbnailMaxHeight, thumbnailQuality}
        };
        int orientation = readOrientation(path);
        for (int[] attempt : attempts) {
            ByteArrayOutputStream out = compressFitted(path, orientation, format, attempt[0], attempt[1], attempt[2]);
            if (out == null) {
                return null;
            }
            if (out.size() <= maxFileSize) {
                return out;
            }
        }
        return null;
    }

    private static ByteArrayOutputStream compressFitted(String path, int orientation, Bitmap.CompressFormat format,
                                                        int maxWidth, int maxHeight, int quality) {
        Bitmap decoded = decodeSampledFileOriented(path, maxWidth, maxHeight);
        if (decoded == null) {
            return null;
        }
        Bitmap rotated = rotateByExif(decoded, orientation);
        if (rotated != decoded) {
            decoded.recycle();
        }
        Bitmap scaled = scaleToFit(rotated, maxWidth, maxHeight);
        if (scaled != rotated) {
            rotated.recycle();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(format, quality, out);
        scaled.recycle();
        return out;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
