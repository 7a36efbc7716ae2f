package unnamed;

/**
 * One file part of a multipart upload (ApiHelper.postWithFile / postWithFiles): the form field
 * name, the file name sent to the server, its MIME type and the local path to read. encrypted
 * marks a file stored encrypted on disk; callers decrypt it to a temp copy and point path at that
 * copy before uploading.
 */
public class FileParam {
    private String name;
    private String fileName;
    private String mimeType;
    private String path;
    private boolean encrypted;

    public FileParam(String name, String fileName, String mimeType, String path, boolean encrypted) {
        this.name = name;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.path = path;
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
