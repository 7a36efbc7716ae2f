package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * File helpers: copy, delete, read, size, names, and saving a bitmap or a download to a file.
 */
public class FileUtil {
    private static final int BUFFER_SIZE = 8192;

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Deletes one file; true when it is gone afterwards.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        return !file.exists() || file.delete();
    }

    /**
     * Deletes a file, or a folder with everything in it; true when all of it is gone.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        boolean success = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    success &= deleteRecursively(child);
                }
            }
        }
        return file.delete() && success;
    }

    public static boolean renameFile(String fromPath, String toPath) {
        if (TextUtils.isEmpty(fromPath) || TextUtils.isEmpty(toPath)) {
            return false;
        }
        File from = new File(fromPath);
        return from.exists() && from.renameTo(new File(toPath));
    }

    /**
     * Total size in bytes of a file, or of all files under a folder.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * A size for display, e.g. 512 B, 2.5 KB, 10.0 MB.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }

    /**
     * The extension (without the dot) for the MIME type, else the one at the end of the path's
     * file name; "" when neither gives one.
     */
    public static String getFileExtension(String mimeType, String path) {
        String extension = null;
        if (!TextUtils.isEmpty(mimeType)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(path)) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && dot < name.length() - 1) {
                extension = name.substring(dot + 1);
            }
        }
        return extension != null ? extension : "";
    }

    /**
     * The file name without its last extension, e.g. "report.pdf" gives "report".
     */
    public static String stripExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Reads a whole stream; the caller closes it.
     */
    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    /**
     * The file's bytes, or null when it cannot be read.
     */
    public static byte[] readFileBytes(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readStreamBytes(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            boolean success = bitmap.compress(format, quality, out);
            out.flush();
            return success;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads the URL to path; with encrypt set the file is written AES-encrypted with the app
     * key (FileEncryptor.decryptFile reads it back). A failed download leaves no file at path.
     */
    public static boolean downloadFile(URL url, String path, boolean encrypt) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        File file = new File(path);
        boolean success = false;
        try {
            conn = HttpUtil.openConnection(url);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            if (encrypt) {
                out = new CipherOutputStream(out, FileEncryptor.createCipher(FileEncryptor.getAesKey(), Cipher.ENCRYPT_MODE));
            }
            copyStream(in, out);
            out.close();
            out = null;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (!success && file.exists()) {
                file.delete();
            }
        }
        return success;
    }
}
