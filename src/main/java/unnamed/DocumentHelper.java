/*
 * Turns a file or content Uri into a DocumentInfo with a display name, size, MIME type, extension
 * and a local file path, and renders a PDF's first page as a thumbnail. For content Uris the data
 * is copied into a temp file from StorageUtils, so callers always get a plain file path.
 * resolveExtension picks the extension from the MIME type first and then from the name, and both
 * resolveDocumentInfo and getMimeType rely on its "unknown" fallback. renderFirstPage stores the
 * page count as JSON under PAGE_COUNT_KEY, and getPageCount reads it back with the same key.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHelper {

    /**
     * Result of renderFirstPage: the thumbnail image path and a JSON string such as
     * {"PAGE_COUNT":12}.
     */
    public static class RenderResult {
        public String path;
        public String pageInfoJson;

        public RenderResult(String path, String pageInfoJson) {
            this.path = path;
            this.pageInfoJson = pageInfoJson;
        }
    }

    /**
     * The writer in renderFirstPage and the reader in getPageCount share this key, so changing it
     * makes earlier stored page info read as 0 pages.
     */
    private static final String PAGE_COUNT_KEY = "PAGE_COUNT";

    /**
     * Returns null for a null Uri, a Uri without a scheme, a scheme other than file or content, a
     * file Uri without a path, or a failure to create the temp copy.
     */
    public static DocumentInfo resolveDocumentInfo(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null) {
            return null;
        }

        String typeName = null;
        String fileName = null;
        long fileSize = 0;
        String path = null;

        if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            if (uri.getPath() == null) {
                return null;
            }
            File file = new File(uri.getPath());
            String mimeType = context.getContentResolver().getType(uri);
            typeName = resolveExtension(mimeType, file.getPath());
            if (TextUtils.isEmpty(typeName)) {
                return null;
            }
            // The MIME type is recomputed from the chosen extension so that it matches typeName.
            // For example, "report" with type application/pdf gives typeName "pdf", fileName
            // "report.pdf", and the type mapped back from "pdf".
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(typeName);
            fileName = file.getName();
            if (!fileName.endsWith("." + typeName)) {
                fileName += "." + typeName;
            }
            // For file Uris the size is the on-disk length, which is 0 if the file is missing.
            fileSize = file.length();

            return new DocumentInfo(fileName, fileSize, mimeType, typeName, file.getPath(), null, null);
        } else if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
            // The provider's DISPLAY_NAME and SIZE columns supply the name and size. If the cursor
            // is null or empty, the name stays null and the size stays 0. Any exception while
            // reading is logged, and the copy below still runs with whatever was read.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            final String mimeType = context.getContentResolver().getType(uri);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameIndex = cursor.getColumnIndex(
                            OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    fileName = cursor.getString(displayNameIndex);
                    typeName = resolveExtension(mimeType, fileName);
                    if (TextUtils.isEmpty(typeName)) {
                        return null;
                    }
                    // A provider may return no display name, so the suffix is only appended to a
                    // non-empty name.
                    if (!TextUtils.isEmpty(fileName) && !fileName.endsWith("." + typeName)) {
                        fileName += "." + typeName;
                    }
                    fileSize = cursor.getLong(sizeIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            File targetFile = null;
            try {
                // The temp copy takes the resolved extension as its suffix, so later type checks
                // on the path see the same type.
                targetFile = StorageUtils.createTempFile(context,"." + typeName);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (targetFile == null){
                return null;
            }

            InputStream input = null;
            OutputStream output = null;
            try {
                input = context.getContentResolver().openInputStream(uri);
                output = new FileOutputStream(targetFile);
                byte[] buffer = new byte[4 * 1024];
                int read = 0;
                // If openInputStream returns null, the loop treats it as end of stream and leaves
                // an empty file.
                while ((read = input != null ? input.read(buffer) : -1) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            path = targetFile.getPath();
            // fileSize is the provider's SIZE value, not the number of bytes copied.
            return new DocumentInfo(fileName, fileSize, mimeType, typeName, path, null, null);
        }
        return null;
    }

    /**
     * Returns the extension, or "unknown" when none is found or no MIME type fits it. The MIME
     * type is tried first, then the whole name, and then only the text from the last dot when the
     * whole name gives nothing back.
     */
    public static String resolveExtension(String mimeType, String fileName) {
        String extension = null;
        if (!TextUtils.isEmpty(mimeType)) {
            extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimeType);
        }
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(fileName)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if (TextUtils.isEmpty(extension) && fileName.lastIndexOf('.') >= 0) {
                extension = MimeTypeMap.getFileExtensionFromUrl(fileName.substring(fileName.lastIndexOf('.')));
            }
        }

        // A non-empty extension is kept only if some MIME type backs it, either the caller's or
        // one looked up from the extension. For example, with no MIME type and the name
        // "notes.xyz1", the lookup for "xyz1" fails and the result is "unknown".
        if (TextUtils.isEmpty(extension)) {
            extension = "unknown";
        } else {
            final String responseMimeType = TextUtils.isEmpty(mimeType) ? MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension) : mimeType;
            if (TextUtils.isEmpty(responseMimeType)) {
                extension = "unknown";
            }
        }
        return extension;
    }

    /**
     * Extensions without a known mapping, including "unknown", fall back to text/plain.
     */
    public static String getMimeType(String typeName) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(typeName);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "text/plain";
        }
        return mimeType;
    }

    /**
     * Needs API 21 for PdfRenderer. Renders only page 0 to the shared thumbnail file. Returns a
     * path plus {"PAGE_COUNT": n}, or null on IOException or for a password-protected document
     * (SecurityException).
     */
    @TargetApi(21)
    public static RenderResult renderFirstPage(Context context, File file) {
        RenderResult result = null;
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);
            final int pageCount = renderer.getPageCount();
            PdfRenderer.Page page = renderer.openPage(0);
            // The bitmap is sized to the page's width and height as PdfRenderer reports them, one
            // pixel per unit.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The white fill goes first because a new ARGB_8888 bitmap is transparent and render
            // draws only the page content over it.
            canvas.drawColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            File thumbFile = StorageUtils.createTempImageFile(context);
            FileUtil.saveBitmap(bitmap, thumbFile.getPath(),
                    ImageConstants.COMPRESS_FORMAT, 100);
            page.close();
            JSONObject pageInfo = new JSONObject();
            try {
                pageInfo.put(PAGE_COUNT_KEY, pageCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = new RenderResult(thumbFile.getPath(), pageInfo.toString());
            renderer.close();
            descriptor.close();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 when the JSON cannot be parsed or lacks the key, because optInt defaults to 0.
     */
    public static int getPageCount(String pageInfo) {
        int pageCount = 0;
        try {
            JSONObject object = new JSONObject(pageInfo);
            pageCount = object.optInt(PAGE_COUNT_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pageCount;
    }
}
