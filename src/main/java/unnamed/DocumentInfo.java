package unnamed;

/**
 * A document picked or shared for sending: its display name, size in bytes, MIME type, file
 * extension and local path, plus an optional preview image path and preview description (the
 * page-info JSON read by DocumentHelper.getPageCount).
 */
public class DocumentInfo {
    private final String name;
    private final long size;
    private final String mimeType;
    private final String extension;
    private final String path;
    private final String previewPath;
    private final String previewDescription;

    public DocumentInfo(String name, long size, String mimeType, String extension, String path,
                        String previewPath, String previewDescription) {
        this.name = name;
        this.size = size;
        this.mimeType = mimeType;
        this.extension = extension;
        this.path = path;
        this.previewPath = previewPath;
        this.previewDescription = previewDescription;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getPath() {
        return path;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getPreviewDescription() {
        return previewDescription;
    }
}
