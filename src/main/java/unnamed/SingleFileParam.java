package unnamed;

/**
 * One in-memory file part of a multipart upload (ApiHelper.postWithOptionalFile): the form field
 * name, the file name sent to the server, its MIME type and the bytes to send.
 */
public class SingleFileParam {
    private String name;
    private String fileName;
    private String mimeType;
    private byte[] content;

    public SingleFileParam(String name, String fileName, String mimeType, byte[] content) {
        this.name = name;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.content = content;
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

    public byte[] getContent() {
        return content;
    }
}
