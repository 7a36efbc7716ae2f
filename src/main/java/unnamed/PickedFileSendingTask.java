package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one file to the sendFile endpoint over HTTP, then replaces the message content with the
 * server's copy and stores it.
 */
public class PickedFileSendingTask extends AbstractSendingTask {

    private ContactItem contact;

    public PickedFileSendingTask(ContactItem contact, Context context, ConnectionProfile account,
                            OutgoingMessage message, ChatKey conversation, TeamworkService service,
                            ConversationDatabase store, SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
        this.contact = contact;
    }

    /**
     * Encrypt the file if necessary
     */
    public static boolean encryptFile(String sourcePath, String desPath) {
        File oldFile = new File(sourcePath);
        if (!oldFile.exists()) {
            DebugLog.logWarning("FileSendingTask", "Encrypt File Fail: old file not exist.");
            return false;
        }
        // With encryption on, desPath holds ciphertext, which run() later decrypts into the temp
        // dir before uploading.
        if (FeatureFlags.fileEncryptionEnabled) {
            FileEncryptor.encryptFile(oldFile, new File(desPath));
        } else {
            try {
                FileUtil.copyFile(oldFile, new File(desPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Compress image and encrypt the new image if necessary
     */
    public static boolean compressImage(String sourcePath, String desPath) {
        File oldFile = new File(sourcePath);
        if (!oldFile.exists()) {
            DebugLog.logWarning("ImageSendingTask", "Compress Image Fail: File not exist");
            return false;
        }
        Bitmap bitMap = null, scaledBitmap = null;
        bitMap = BitmapUtils.decodeSampledFileOriented(sourcePath, 720, 720);
        boolean landscapeMode = bitMap.getWidth() > bitMap.getHeight();
        // Both branches scale to the same 720x720 box, so orientation does not change the result.
        if (landscapeMode) {
            scaledBitmap = BitmapUtils.scaleToFit(bitMap, 720, 720);
        } else {
            scaledBitmap = BitmapUtils.scaleToFit(bitMap, 720, 720);
        }
        // Recycle only when scaleToFit returned a new bitmap; recycling a bitmap that is still in
        // use would break the rotate step.
        if (scaledBitmap != bitMap) {
            bitMap.recycle();
        }
        // Orientation is read from the source file, not from the scaled bitmap, because the scaled
        // bitmap carries no EXIF data.
        int orientation = BitmapUtils.readOrientation(sourcePath);
        Bitmap rotated = BitmapUtils.rotateByExif(scaledBitmap, orientation);
        if (rotated != scaledBitmap) {
            scaledBitmap.recycle();
        }
        boolean isOK = FileEncryptor.saveBitmap(rotated, desPath, ImageConstants.COMPRESS_FORMAT, 80, FeatureFlags.fileEncryptionEnabled);
        return isOK;
    }

    @Override
    public void run() {
        // A task that is no longer pending, for example one already finished, must not send twice.
        if (!pending.get()) return;
        message.setStatus(8);
        listener.onItemRemoved(conversation, message);

        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", account.getAppKey());
        params.put("token", account.getTokenValue());
        params.put("clientType", "1");
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        // A pinned message is sent with receiverType 1; all others are sent with 0.
        params.put("receiverType", String.valueOf(message.isPinned() ? 1 : 0));
        params.put("pushContent", message.getContent().getPushContent());
        // The reply is only sent as a "meta" JSON field when one exists; a JSON error leaves an
        // empty object, which is still sent.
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
        PushFileMetaData fileMetaData = (PushFileMetaData) message.getContent();
        // Only the first file entry is uploaded; an empty file list throws here.
        PushFileMetaData.FileInfo fileInfo = fileMetaData.getFiles().get(0);
        String tmpFilePath = fileInfo.getFileUrl();
        //加密文件
        boolean isOK = encryptFile(contact.getPhone(), tmpFilePath);
        if (!isOK) {
            DebugLog.logWarning("FileSendingTask", "File Send Fail: Data processing fail");
        } else {
            // The source temp file is removed only after it has been copied or encrypted
            // successfully.
            TeamworkMessageSender.deleteTempFile(contact.getPhone());
        }

        if (isOK) {
            fileParams.add(new FileParam("file_0", fileInfo.getName(),
                    fileInfo.getContentType(), fileInfo.getFileUrl(), FeatureFlags.fileEncryptionEnabled));

            if (!TextUtils.isEmpty(fileInfo.getPreviewUrl())) {
                // The preview content type comes from the compress format, e.g. a JPEG format
                // gives "image/jpeg".
                String contentType = "image/" + ImageConstants.COMPRESS_FORMAT.name().toLowerCase();
                FileParam preParam = new FileParam("previewFile_0", "preview_image.jpg",
                        contentType, fileInfo.getPreviewUrl(), FeatureFlags.fileEncryptionEnabled);
                fileParams.add(preParam);
                if (!TextUtils.isEmpty(fileInfo.getPreviewName())) {
                    params.put("previewName_0", fileInfo.getPreviewName());
                }
                if (!TextUtils.isEmpty(fileInfo.getPreviewDescription())) {
                    params.put("previewDescription_0", fileInfo.getPreviewDescription());
                }
            }
        }
        // When processing fails, nothing is sent and onError is not called, so the message stays
        // in its status-8 state.
        if (isOK) {
            message.setStatus(3);
            listener.onItemRemoved(conversation, message);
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
            // The whole temp dir, including the decrypted copies, is wiped once the post returns,
            // whether it succeeded or not.
            FileUtil.deleteRecursively(new File(FilePaths.getTempDir(context)));
            if (response != null && response.isSuccess() && response.getData() != null) {
                // Process response
                Pair<BigInteger, PushFileMetaData> responseEntities = ApiResponseParser.parseMessagePayload(response.getData());
                // An unparseable body is reported as an error.
                if (responseEntities != null) {
                    BigInteger messageId = responseEntities.first;
                    PushFileMetaData responseFileMetaData = responseEntities.second;
                    // Make file content valid
                    responseFileMetaData.getFiles().get(0).setFileContentValid(true);
                    // Safeguard for reply
                    if (responseFileMetaData.getReply() == null) {
                        responseFileMetaData.setReply(message.getContent().getReply());
                    }
                    // Store
                    message.setContent(responseFileMetaData);
                    message.setStatus(1);
                    // The local sequence is kept so the key can be reverted if saving fails.
                    int oldSeq = message.getSequence();
                    message.setMessageKey(new ChatMessage.MessageKey(messageId, oldSeq));
                    // Rename local file to final path
                    String oldPath = FilePaths.getTempFilePath(context,
                            account.getTbId(), message, fileInfo.getFileExtension(), 0);
                    String desPath = FilePaths.getFilePath(context,
                            account.getTbId(), message, fileInfo.getFileExtension(), 0);
                    boolean isRenamed = FileUtil.renameFile(oldPath, desPath);
                    if (!isRenamed) {
                        DebugLog.logWarning("FileSendingTask",
                                "Rename File Error: " + oldPath + " / " + desPath);
                    }
                    //Store
                    boolean stored = store.updateMessage(this.conversation, this.message);
                    if (stored) {
                        listener.onItemRemoved(conversation, this.message);
                        sent.set(true);
                        pending.set(false);
                        cancelTimer();
                        callback.onTaskFinished(this);
                    } else {
                        // When saving fails, the message goes back to a sequence-only key and
                        // status 0, but pending stays true.
                        this.message.setMessageKey(ChatMessage.MessageKey.fromSequence(oldSeq));
                        this.message.setStatus(0);
                        listener.onItemRemoved(conversation, this.message);
                        sent.set(true);
                        cancelTimer();
                        callback.onTaskFinished(this);
                    }
                } else {
                    onError();
                }
            } else {
                onError();
            }
        }
    }


}
