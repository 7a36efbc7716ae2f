package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uploads images whose files are already prepared on disk, with one image file and one preview
 * file per entry.
 */
public class ImageBatchSendingTask extends AbstractSendingTask {

    public ImageBatchSendingTask(Context context, ConnectionProfile account, OutgoingMessage message,
                                 ChatKey conversation, TeamworkService service, ConversationDatabase store,
                                 SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
    }

    @Override
    public void run() {
        if (!pending.get()) return;
        this.message.setStatus(3);
        this.listener.onItemRemoved(this.conversation, this.message);

        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", account.getAppKey());
        params.put("token", account.getTokenValue());
        params.put("clientType", "1");
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        params.put("receiverType", String.valueOf(message.isPinned() ? 1 : 0));
        params.put("pushContent", message.getContent().getPushContent());

        ArrayList<FileParam> fileParams = new ArrayList<>();
        PushFileMetaData fileMetaData = (PushFileMetaData) message.getContent();
        ArrayList<PushFileMetaData.FileInfo> fileInfos = fileMetaData.getFiles();
        // An empty or null file list goes straight to onError.
        if (fileInfos != null && fileInfos.size() > 0) {
            for (int i = 0; i < fileInfos.size(); i++) {
                PushFileMetaData.FileInfo fileInfo = fileInfos.get(i);
                if (!TextUtils.isEmpty(fileInfo.getPreviewName())) {
                    // Form keys carry the index, e.g. file_2 and previewFile_2, so the server can
                    // pair each image with its preview and metadata.
                    params.put("previewName_" + i, fileInfo.getPreviewName());
                }
                if (!TextUtils.isEmpty(fileInfo.getPreviewDescription())) {
                    params.put("previewDescription_" + i, fileInfo.getPreviewDescription());
                }

                String contentType = "image/" + ImageConstants.COMPRESS_FORMAT.name().toLowerCase();
                FileParam imageFile = new FileParam("file_" + i, "image.jpg", contentType, fileInfo.getFileUrl(), FeatureFlags.fileEncryptionEnabled);
                FileParam previewImageFile = new FileParam("previewFile_" + i, "preview_image.jpg", contentType, fileInfo.getPreviewUrl(), FeatureFlags.fileEncryptionEnabled);
                fileParams.add(imageFile);
                fileParams.add(previewImageFile);
            }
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
            // Removes the decrypted copies whether or not the post succeeded.
            FileUtil.deleteRecursively(new File(FilePaths.getTempDir(context)));
            if (response != null && response.isSuccess() && response.getData() != null) {
                // Process response
                Pair<BigInteger, PushFileMetaData> responseEntities = ApiResponseParser.parseMessagePayload(response.getData());
                if (responseEntities != null) {
                    BigInteger messageId = responseEntities.first;
                    PushFileMetaData responseFileMetaData = responseEntities.second;
                    ArrayList<PushFileMetaData.FileInfo> responseFileInfos = responseFileMetaData.getFiles();
                    // Store
                    message.setContent(responseFileMetaData);

                    message.setStatus(1);
                    int oldSeq = message.getSequence();
                    message.setMessageKey(new ChatMessage.MessageKey(messageId, oldSeq));
                    // Rename all local files (images/previews) to final path(s)
                    for (int i = 0; i < responseFileInfos.size(); i++) {
                        String oldPath = FilePaths.getTempImagePath(context,
                                account.getTbId(), message, i);
                        String desPath = FilePaths.getImagePath(context,
                                account.getTbId(), message, i);
                        if (!renameFile(oldPath, desPath)) {
                            DebugLog.logWarning("ImageSendingTask", "Rename File Error: "
                                    + message.getSequence() + "/"
                                    + message.getMessageId() + "/" + i);
                        }

                        String oldPrePath = FilePaths.getTempImagePreviewPath(context,
                                account.getTbId(), message, i);
                        String desPrePath = FilePaths.getImagePreviewPath(context,
                                account.getTbId(), message, i);
                        if (!renameFile(oldPrePath, desPrePath)) {
                            DebugLog.logWarning("ImageSendingTask", "Rename Preview File Error: "
                                    + message.getSequence() + "/"
                                    + message.getMessageId() + "/" + i);
                        }
                        // Make file content valid
                        responseFileInfos.get(i).setFileContentValid(true);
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
                        // On a save failure the key reverts to a sequence-only key with status 0;
                        // pending is left true.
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
        } else {
            onError();
        }
    }

    /**
     * Returns false when the source is missing, rather than letting renameTo fail silently.
     */
    private boolean renameFile(String oldPath, String desPath) {
        File oldFile = new File(oldPath);
        File desFile = new File(desPath);
        if (oldFile.exists()) {
            return oldFile.renameTo(desFile);
        } else {
            return false;
        }
    }
}
