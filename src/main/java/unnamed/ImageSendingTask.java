package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compresses the picked images, adds their metadata to the message, and uploads them together with
 * their previews in one request.
 */
public class ImageSendingTask extends AbstractSendingTask {

    private ArrayList<ContactItem> images;

    public ImageSendingTask(ArrayList<ContactItem> images, Context context, ConnectionProfile account,
                            OutgoingMessage message, ChatKey conversation, TeamworkService service,
                            ConversationDatabase store, SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
        this.images = images;
    }

    @Override
    public void run() {
        if (!pending.get()) return;
        this.message.setStatus(8);
        this.listener.onItemRemoved(this.conversation, this.message);

        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", account.getAppKey());
        params.put("token", account.getTokenValue());
        params.put("clientType", "1");
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        params.put("receiverType", String.valueOf(message.isPinned() ? 1 : 0));
        params.put("pushContent", message.getContent().getPushContent());
        if (message.getContent().getReply() != null) {
            JSONObject extMeetaData = new JSONObject();
            try {
                extMeetaData.put("reply", message.getContent().getReply());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("meta", extMeetaData.toString());
        }

        ArrayList<FileParam> fileParams = new ArrayList<>();
        // Index 0 is assumed to be already compressed at its temp paths and to be listed in the
        // message's file list; only later indices are compressed and appended here.
        for (int i = 0; i < this.images.size(); i++) {
            ContactItem contactItem = this.images.get(i);
            String src = contactItem.getPhone();
            String desImagePath = null;
            String desPreviewPath = null;

            if (i == 0) {
                desImagePath = FilePaths.getTempImagePath(context, account.getTbId(), this.message, i);
                desPreviewPath = FilePaths.getTempImagePreviewPath(context, account.getTbId(), this.message, i);
                String contentType = "image/" + ImageConstants.COMPRESS_FORMAT.name().toLowerCase();
                if (!TextUtils.isEmpty(contactItem.getPreviewName())) {
                    params.put("previewName_" + i, contactItem.getPreviewName());
                }
                if (!TextUtils.isEmpty(contactItem.getPreviewDescription())) {
                    params.put("previewDescription_" + i, contactItem.getPreviewDescription());
                }

                FileParam imageFile = new FileParam("file_" + i, "image.jpg", contentType,
                        desImagePath, FeatureFlags.fileEncryptionEnabled);
                FileParam previewImageFile = new FileParam("previewFile_" + i, "preview_image.jpg",
                        contentType, desPreviewPath, FeatureFlags.fileEncryptionEnabled);
                fileParams.add(imageFile);
                fileParams.add(previewImageFile);
            } else {
                //压缩图片
                boolean isOK = true;
                // A missing path skips this image, so the remaining upload indices have gaps.
                if (TextUtils.isEmpty(src)) {
                    isOK = false;
                } else {
                    // Temp files take the position the image gets in the message's file list, so
                    // a skipped image leaves no gap in the temp indices.
                    int position = ((PushFileMetaData) this.message.getContent()).getFiles().size();
                    desImagePath = FilePaths.getTempImagePath(context, account.getTbId(), this.message, position);
                    desPreviewPath = FilePaths.getTempImagePreviewPath(context, account.getTbId(), this.message, position);
                    isOK = compressImage(src, desImagePath);
                    if (isOK) {
                        isOK = compressPreview(src, desPreviewPath);
                    }
                    if (isOK) {
                        // Only sources whose file name starts with "_teamwork_temp_" are deleted;
                        // user files are left alone.
                        String srcName = src.substring(src.lastIndexOf("/") + 1);
                        //如果原文件是临时文件，就删除
                        if (srcName.startsWith("_teamwork_temp_")) {
                            File temp = new File(src);
                            FileUtil.deleteFile(temp);
                        }
                    }
                }
                if (!isOK) {
                    DebugLog.logWarning("ImageSendingTask", "Image Send Fail: Data processing fail");
                }

                if (isOK) {
                    String name = contactItem.getEmail();
                    if (TextUtils.isEmpty(name)) {
                        // When no name is given, the fallback is the index, e.g. "image_3.jpg".
                        name = "image_" + i + ".jpg";
                    }
                    String contentType = "image/" + ImageConstants.COMPRESS_FORMAT.name().toLowerCase();
                    File tmpFile = new File(desImagePath);
                    // The cast to int would overflow for files of 2 GiB or more.
                    int fileSize = (int) tmpFile.length();
                    String previewUrl = desPreviewPath;
                    String previewName = contactItem.getPreviewName();
                    String previewDescription = contactItem.getPreviewDescription();
                    //加密
                    boolean isEncrypted = true;
                    PushFileMetaData.FileInfo fileInfo = new PushFileMetaData.FileInfo(name, contentType, desImagePath,
                            fileSize, previewUrl, null, previewName, previewDescription, isEncrypted);
                    PushFileMetaData fileMetaData = (PushFileMetaData) this.message.getContent();
                    ArrayList<PushFileMetaData.FileInfo> fileInfos = fileMetaData.getFiles();
                    fileInfos.add(fileInfo);
                    if (!TextUtils.isEmpty(contactItem.getPreviewName())) {
                        params.put("previewName_" + i, contactItem.getPreviewName());
                    }
                    if (!TextUtils.isEmpty(contactItem.getPreviewDescription())) {
                        params.put("previewDescription_" + i, contactItem.getPreviewDescription());
                    }

                    FileParam imageFile = new FileParam("file_" + i, "image.jpg", contentType,
                            desImagePath, FeatureFlags.fileEncryptionEnabled);
                    FileParam previewImageFile = new FileParam("previewFile_" + i, "preview_image.jpg",
                            contentType, desPreviewPath, FeatureFlags.fileEncryptionEnabled);
                    fileParams.add(imageFile);
                    fileParams.add(previewImageFile);
                }
            }
        }

        // Status 3 is set after all compression is done, even if some images failed.
        this.message.setStatus(3);
        this.listener.onItemRemoved(this.conversation, this.message);
        // Decrypt Cached File if possible
        for (FileParam fileParam : fileParams) {
            if (fileParam.isEncrypted()) {
                File inFile = new File(fileParam.getPath());
                String outPath = FilePaths.newTempFilePath(context);
                File outFile = new File(outPath);
                FileEncryptor.decryptFile(inFile, outFile);
                fileParam.setPath(outFile.getPath());
            }
        }
        // Send to server
        String apiUrl = ApiUrls.buildUrl("api/message/sendFile");
        BaseAPIResponse response = ApiHelper.postWithFiles(apiUrl, params, fileParams);
        FileUtil.deleteRecursively(new File(FilePaths.getTempDir(context)));
        if (response != null && response.isSuccess() && response.getData() != null) {
            // Process response
            Pair<BigInteger, PushFileMetaData> responseEntities = ApiResponseParser.parseMessagePayload(response.getData());
            if (responseEntities != null) {
                BigInteger messageId = responseEntities.first;
                PushFileMetaData responseFileMetaData = responseEntities.second;
                ArrayList<PushFileMetaData.FileInfo> responseFileInfos = responseFileMetaData.getFiles();
                // Safeguard for reply
                if (responseFileMetaData.getReply() == null) {
                    responseFileMetaData.setReply(this.message.getContent().getReply());
                }
                // Keep only the response's fileInfos
                this.message.setContent(responseFileMetaData);
                this.message.setStatus(1);
                int oldSeq = this.message.getSequence();
                this.message.setMessageKey(new ChatMessage.MessageKey(messageId, oldSeq));
                // Rename all local files (images/previews) to final path(s)
                for (int i = 0; i < responseFileInfos.size(); i++) {
                    String oldPath = FilePaths.getTempImagePath(context,
                            this.account.getTbId(), this.message, i);
                    String desPath = FilePaths.getImagePath(context,
                            this.account.getTbId(), this.message, i);
                    if (!renameFile(oldPath, desPath)) {
                        DebugLog.logWarning("ImageSendingTask", "Rename File Error: "
                                + this.message.getSequence() + "/"
                                + this.message.getMessageId() + "/" + i);
                    }
                    String oldPrePath = FilePaths.getTempImagePreviewPath(context,
                            this.account.getTbId(), this.message, i);
                    String desPrePath = FilePaths.getImagePreviewPath(context,
                            this.account.getTbId(), this.message, i);
                    if (!renameFile(oldPrePath, desPrePath)) {
                        DebugLog.logWarning("ImageSendingTask", "Rename Preview File Error: "
                                + this.message.getSequence() + "/"
                                + this.message.getMessageId() + "/" + i);
                    }
                    // Make file content valid
                    responseFileInfos.get(i).setFileContentValid(true);
                }
                //Store
                boolean stored = this.store.updateMessage(this.conversation, this.message);
                if (stored) {
                    this.listener.onItemRemoved(this.conversation, this.message);
                    this.sent.set(true);
                    this.pending.set(false);
                    cancelTimer();
                    this.callback.onTaskFinished(this);
                } else {
                    this.message.setMessageKey(ChatMessage.MessageKey.fromSequence(oldSeq));
                    this.message.setStatus(0);
                    this.listener.onItemRemoved(this.conversation, this.message);
                    this.sent.set(true);
                    cancelTimer();
                    this.callback.onTaskFinished(this);
                }
            } else {
                onError();
            }
        } else {
            onError();
        }
    }

    private boolean renameFile(String oldPath, String desPath) {
        File oldFile = new File(oldPath);
        File desFile = new File(desPath);
        if (oldFile.exists()) {
            return oldFile.renameTo(desFile);
        } else {
            return false;
        }
    }

    /**
     * Decodes up to 1600x1600. On OutOfMemoryError it frees what was allocated and retries at
     * 1024x1024; an OOM on the retry propagates.
     */
    public static boolean compressImage(String sourcePath, String desPath) {
        File oldFile = new File(sourcePath);
        if (!oldFile.exists()) {
            DebugLog.logWarning("ImageSendingTask", "Compress Image Fail: File not exist");
            return false;
        }
        Bitmap bitMap = null, scaledBitmap = null;
        try {
            bitMap = BitmapUtils.decodeSampledFileOriented(sourcePath, 1600, 1600);
            if (bitMap == null) {
                DebugLog.logWarning("ImageSendingTask", "Compress Image Fail: Bitmap cannot be decoded");
                return false;
            }
            boolean landscapeMode = bitMap.getWidth() > bitMap.getHeight();
            if (landscapeMode) {
                scaledBitmap = BitmapUtils.scaleToFit(bitMap, 1600, 1600);
            } else {
                scaledBitmap = BitmapUtils.scaleToFit(bitMap, 1600, 1600);
            }
            // Setting the reference to null after recycle keeps the catch block from recycling it
            // a second time.
            if (scaledBitmap != bitMap) {
                bitMap.recycle();
                bitMap = null;
            }
        } catch (OutOfMemoryError e) {
            if (bitMap != null) {
                bitMap.recycle();
                bitMap = null;
            }
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }

            bitMap = BitmapUtils.decodeSampledFileOriented(sourcePath, 1024, 1024);
            if (bitMap == null) {
                DebugLog.logWarning("ImageSendingTask", "Compress Image Fail: Bitmap cannot be decoded");
                return false;
            }
            boolean landscapeMode = bitMap.getWidth() > bitMap.getHeight();
            if (landscapeMode) {
                scaledBitmap = BitmapUtils.scaleToFit(bitMap, 1024, 1024);
            } else {
                scaledBitmap = BitmapUtils.scaleToFit(bitMap, 1024, 1024);
            }
            if (scaledBitmap != bitMap) {
                bitMap.recycle();
                bitMap = null;
            }
        }
        int orientation = BitmapUtils.readOrientation(sourcePath);
        Bitmap rotated = BitmapUtils.rotateByExif(scaledBitmap, orientation);
        // Only the intermediate bitmap is recycled; rotated is passed on to saveBitmap.
        if (rotated != scaledBitmap) {
            scaledBitmap.recycle();
        }
        //加密
        boolean isOK = FileEncryptor.saveBitmap(rotated, desPath, ImageConstants.COMPRESS_FORMAT, 80, FeatureFlags.fileEncryptionEnabled);
        return isOK;
    }


    /**
     * Same as compressImage but capped at 720x720, with no null check and no OOM fallback.
     */
    public static boolean compressPreview(String sourcePath, String desPath) {
        File oldFile = new File(sourcePath);
        if (!oldFile.exists()) {
            DebugLog.logWarning("ImageSendingTask", "Compress Image Fail: File not exist");
            return false;
        }
        Bitmap bitMap = null, scaledBitmap = null;
        bitMap = BitmapUtils.decodeSampledFileOriented(sourcePath, 720, 720);
        boolean landscapeMode = bitMap.getWidth() > bitMap.getHeight();
        if (landscapeMode) {
            scaledBitmap = BitmapUtils.scaleToFit(bitMap, 720, 720);
        } else {
            scaledBitmap = BitmapUtils.scaleToFit(bitMap, 720, 720);
        }
        if (scaledBitmap != bitMap) {
            bitMap.recycle();
            bitMap = null;
        }
        int orientation = BitmapUtils.readOrientation(sourcePath);
        Bitmap rotated = BitmapUtils.rotateByExif(scaledBitmap, orientation);
        if (rotated != scaledBitmap) {
            scaledBitmap.recycle();
        }
        //加密
        boolean isOK = FileEncryptor.saveBitmap(rotated, desPath, ImageConstants.COMPRESS_FORMAT, 80, FeatureFlags.fileEncryptionEnabled);
        return isOK;
    }

}
