/*
 * Extends the base push metadata with a list of attached file descriptions that are read from and
 * written to the JSON array under "file". The byte and string constructors go through the base
 * class, which calls the overridden parseFields, so the list is built during super construction;
 * the constructor taking content and meta skips parsing and leaves the list null. Two serializers
 * share one per-file layout: toJson writes the plain fields, and toJsonObject also writes the
 * integrity flag. copyWithFiles builds a reduced copy of a quoted message that keeps its type, its
 * nested reply and its files.
 */
package unnamed;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push metadata Generator
 */
public class PushFileMetaData extends PushMetaData {

    /**
     * Assigned from inside the superclass constructor through parseFields, before this class's
     * field initializers run. It must stay without an initializer, because even "= null" would
     * overwrite the parsed list once super returns.
     */
    private ArrayList<FileInfo> files;

    public static class MediaType {
        // 图片
        public static final String IMAGE = "image";

        // 视频
        public static final String VIDEO = "video";

        // VCard
        public static final String VCARD = "text/vcard";
    }

    /**
     * Mutable description of one entry in the "file" array. The extra JSON exists only in memory,
     * because neither serializer writes it.
     */
    public static class FileInfo {
        private String name;// 文件名字
        private String contentType;// 文件类型
        private String fileUrl;// 内容 url
        private int fileSize;// 大小
        private String previewUrl;// 预览 url
        /**
         * Null when the source JSON had no previewDimension object.
         */
        private PreviewSize previewDimension; // 预览图大小
        private String previewName;// 预览文件名字
        private String previewDescription; // 预览描述
        private JSONObject extraJson;
        // 用来标识文件完整性
        private boolean fileContentValid;


        /**
         * Extra is not a parameter here, so it stays null until setExtra is called.
         */
        public FileInfo(String name, String contentType, String fileUrl, int fileSize, String previewUrl, PreviewSize previewDimension, String previewName, String previewDescription, boolean fileContentValid) {
            this.name = name;
            this.contentType = contentType;
            this.fileUrl = fileUrl;
            this.fileSize = fileSize;
            this.previewUrl = previewUrl;
            this.previewDimension = previewDimension;
            this.previewName = previewName;
            this.previewDescription = previewDescription;
            this.fileContentValid = fileContentValid;
        }
        public String getContentType() {
            return contentType;
        }

        public int getFileSize() {
            return fileSize;
        }
        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public String getName() {
            return name;
        }

        public String getPreviewDescription() {
            return previewDescription;
        }

        public PreviewSize getPreviewDimension() {
            return previewDimension;
        }

        public String getPreviewName() {
            return previewName;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public void setPreviewUrl(String previewUrl) {
            this.previewUrl = previewUrl;
        }

        public JSONObject getExtra() {
            return extraJson;
        }

        public void setExtra(JSONObject extra) {
            this.extraJson = extra;
        }

        /**
         * Parsed from "isFileContentValid", which defaults to false when the key is absent, and
         * written back only by toJsonObject.
         */
        public boolean isFileContentValid() {
            return fileContentValid;
        }

        public void setFileContentValid(boolean fileContentValid) {
            this.fileContentValid = fileContentValid;
        }

        /**
         * Falls back in three steps: first the extension that the platform MIME map gives for
         * contentType, then the one that MimeTypeMap reads from fileUrl, then the literal "file".
         * Example: type "image/png" gives "png", and an unrecognised type with a URL ending in
         * "report.pdf" gives "pdf".
         */
        public String getFileExtension() {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String extension = map.getExtensionFromMimeType(contentType);
            if (TextUtils.isEmpty(extension)) {
                extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            }
            if (TextUtils.isEmpty(extension)) {
                extension = "file";
            }
            return extension;
        }

        /**
         * Width and height of the preview. A key missing from the JSON previewDimension object
         * parses as 0.
         */
        public static class PreviewSize {
            public int width;
            public int height;

            public PreviewSize(int w, int h) {
                width = w;
                height = h;
            }
        }
    }

    /**
     * The base class decodes the bytes as UTF-8 and runs the parsing.
     */
    public PushFileMetaData(byte[] rawMetaData) {
        super(rawMetaData);
    }

    public PushFileMetaData(String jsonString) {
        super(jsonString);
    }

    public PushFileMetaData(String jsonString, boolean hasReplyData) {
        super(jsonString,hasReplyData);
    }

    /**
     * Goes to the base constructor that assigns type 3, the content and the custom meta directly.
     * parseFields is not called, so files stays null until setFiles is called.
     */
    public PushFileMetaData(String content, JSONObject meta) {
        super(MessageType.TYPE_3, content,meta);
    }

    @Override
    protected void parseFields(JSONObject metaData, boolean hasReply) {
        // The base fields are parsed first, using the same hasReply flag.
        super.parseFields(metaData, hasReply);
        // The list is recreated on each call, so a null or unparsable source still yields an empty
        // list rather than null.
        files = new ArrayList<FileInfo>();
        JSONArray jsonArray = metaData != null ? metaData.optJSONArray("file") : null;
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject fileObj = jsonArray.optJSONObject(i);
                // Array elements that are not objects are skipped. Missing keys take the org.json
                // defaults: an empty string for text fields, 0 for the size and false for the
                // flag.
                if(fileObj != null){
                    String name = fileObj.optString("name");
                    String contentType = fileObj.optString("contentType");
                    String fileUrl = fileObj.optString("fileUrl");
                    int fileSize = fileObj.optInt("fileSize");
                    String priviewUrl = fileObj.optString("previewUrl");
                    JSONObject previewDimension = fileObj.optJSONObject("previewDimension");
                    FileInfo.PreviewSize previewSize = null;
                    if(previewDimension != null){
                        int width = previewDimension.optInt("width");
                        int height = previewDimension.optInt("height");
                        previewSize = new FileInfo.PreviewSize(width,height);
                    }
                    String previewName = fileObj.optString("previewName");
                    String previewDesc = fileObj.optString("previewDescription");
                    boolean isValid = fileObj.optBoolean("isFileContentValid");
                    FileInfo info = new FileInfo(name,contentType,fileUrl,fileSize,priviewUrl,previewSize,previewName,previewDesc,isValid);
                    files.add(info);
                }
            }
        }

    }

    /**
     * Returns the held list itself, so changes made through it change what the serializers write.
     * It is null for instances built from content and meta.
     */
    public ArrayList<FileInfo> getFiles() {
        return files;
    }
    public void setFiles(ArrayList<FileInfo> metaFiles){
        files = metaFiles;
    }

    @Override
    public JSONObject toJson() {
        // Starts from the base JSON and adds "file" only when at least one file exists, so an
        // empty or null list produces no key.
        JSONObject metaData = super.toJson();
        if(files != null &&files.size()>0){
            JSONArray fileArray = new JSONArray();
            for (int i = 0;i<files.size();i++){
                FileInfo file = files.get(i);
                JSONObject fileObj = new JSONObject();
                // Each put has its own try, so a field that fails is printed and the rest are
                // still written. JSONObject.put with a null value removes the key, so null strings
                // from entries supplied through setFiles are left out.
                try {
                    fileObj.put("name",file.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("contentType", file.getContentType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("fileUrl", file.getFileUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("fileSize", file.getFileSize());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("previewUrl", file.getPreviewUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(file.getPreviewDimension() != null){
                    JSONObject dimesionObj =new JSONObject();
                    try {
                        dimesionObj.put("width", file.getPreviewDimension().width);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        dimesionObj.put("height", file.getPreviewDimension().height);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileObj.put("previewDimension",dimesionObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    fileObj.put("previewName", file.getPreviewName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("previewDescription", file.getPreviewDescription());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The index follows the loop counter, so the array is filled in list order.
                    fileArray.put(i,fileObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                metaData.put("file",fileArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return metaData;
    }

    /**
     * 将本对象转化成Json对象，包含Reply信息和文件完整性标识
     */
    @Override
    public JSONObject toJsonObject() {
        // super.toJsonObject calls toJson on this object, which dispatches to the override above,
        // and that override already writes a "file" array without the integrity flag. The array
        // built below then replaces it under the same key.
        JSONObject metaData =  super.toJsonObject();
        if(files != null &&files.size()>0){
            JSONArray fileArray = new JSONArray();
            for (int i = 0;i<files.size();i++){
                FileInfo file = files.get(i);
                JSONObject fileObj = new JSONObject();
                try {
                    fileObj.put("name",file.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("contentType", file.getContentType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("fileUrl", file.getFileUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("fileSize", file.getFileSize());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("previewUrl", file.getPreviewUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(file.getPreviewDimension() != null){
                    JSONObject dimesionObj =new JSONObject();
                    try {
                        dimesionObj.put("width", file.getPreviewDimension().width);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        dimesionObj.put("height", file.getPreviewDimension().height);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileObj.put("previewDimension",dimesionObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    fileObj.put("previewName", file.getPreviewName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    fileObj.put("previewDescription", file.getPreviewDescription());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The one field that toJson does not write.
                    fileObj.put("isFileContentValid", file.isFileContentValid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    fileArray.put(i,fileObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                metaData.put("file",fileArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return metaData;
    }

    /**
     * 组装引用的message的reply，并带上文件列表
     */
    public static JSONObject copyWithFiles(JSONObject messageBase,int i) {
        // The depth i is passed unchanged to copyReplyTree, which follows the nested reply only
        // when i is below 1. The source "file" array is then added as it is; when the source has
        // none, optJSONArray gives null and no "file" key appears.
        JSONObject pushmeta = PushMetaData.copyReplyTree(messageBase,i);
        try {
            pushmeta.put("file",messageBase.optJSONArray("file"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushmeta;
    }


}
