/*
 * Uploads a single file, with an optional preview image, through the sendFile endpoint and updates
 * the stored message from the reply. run needs the pending flag, shows status 8, checks that the
 * first entry's local file exists, shows status 3 once the parts are built, decrypts encrypted
 * parts into the temp directory, posts and clears it. A parsed reply replaces the content, marks
 * its first file valid, keys the message by server serial number and local sequence, moves the
 * temp copy to its final path and persists; other outcomes call onError.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSendingTask extends AbstractSendingTask {

    public FileSendingTask(Context context, ConnectionProfile account,
        OutgoingMessage message, ChatKey conversation, TeamworkService service,
        ConversationDatabase store, SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
    }

    @Override
    public void run() {
        // 发送前检查状态
        if (!pending.get()) {
            return;
        } else {
            message.setStatus(8);
            listener.onItemUpdated(conversation, message);
        }

        // 发起请求
        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", account.getAppKey());
        params.put("token", account.getTokenValue());
        params.put("clientType", "1");
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        params.put("receiverType", String.valueOf(message.isPinned() ? 1 : 0));
        params.put("pushContent", message.getContent().getPushContent());

        PushFileMetaData content = (PushFileMetaData)message.getContent();
        // Only the first entry is sent; a null or empty file list throws here instead of reaching
        // onError.
        PushFileMetaData.FileInfo fileInfo = content.getFiles().get(0);
        // A missing source file fails the send before any part is built or status 3 is shown.
        if (!new File(fileInfo.getFileUrl()).exists()) {
            onError();
            return;
        }

        ArrayList<FileParam> files = new ArrayList<>();
        files.add(new FileParam("file_0", fileInfo.getName(), fileInfo.getContentType(), fileInfo.getFileUrl(), FeatureFlags.fileEncryptionEnabled));
        // The preview part needs a set, existing path; its MIME type is MimeTypeMap's lookup of
        // the compress format's name as an extension, which is null when no mapping exists.
        if (fileInfo.getPreviewUrl() != null && new File(fileInfo.getPreviewUrl()).exists()) {
            files.add(new FileParam("previewFile_0", "preview_image." + "jpg", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ImageConstants.COMPRESS_FORMAT.name()), fileInfo.getPreviewUrl(), FeatureFlags.fileEncryptionEnabled));
        }

        message.setStatus(3);
        listener.onItemUpdated(conversation, message);

        for (FileParam param : files) {
            if (param.isEncrypted()) {
                File srcFile = new File(param.getPath());
                String destPath = FilePaths.newTempFilePath(context);
                File destFile = new File(destPath);
                FileEncryptor.decryptFile(srcFile, destFile);
                param.setPath(destFile.getPath());
            }
        }

        BaseAPIResponse response = ApiHelper.postWithFiles(ApiUrls.buildUrl("api/message/sendFile"), params, files);

        // 解密后，删除临时解密的文件
        FileUtil.deleteRecursively(new File(FilePaths.getTempDir(context)));

        if (null != response && response.isSuccess() && null != response.getData()) {
            Pair<BigInteger, PushFileMetaData> result = ApiResponseParser.parseMessagePayload(response.getData());
            if (null != result) {
                BigInteger serialNumber = result.first;
                PushFileMetaData meta = result.second;
                // Marking only the first returned file valid matches the single file part sent.
                PushFileMetaData.FileInfo fk = meta.getFiles().get(0);
                //设置contentValid
                fk.setFileContentValid(true);

                message.setContent(meta);
                message.setStatus(1);
                int sequence = message.getSequence();
                message.setMessageKey(new ChatMessage.MessageKey(serialNumber, sequence));

                // Paths use the request entry's file extension and index 0; a failed rename is
                // only logged and the send still completes.
                String tempFilePath = FilePaths.getTempFilePath(context, account.getTbId(), message, fileInfo.getFileExtension(), 0);
                String dstFilePath = FilePaths.getFilePath(context, account.getTbId(), message, fileInfo.getFileExtension(), 0);

                if (!FileUtil.renameFile(tempFilePath, dstFilePath))
                    DebugLog.logWarning("FileSendingTask", "Rename File Error: " + tempFilePath + " / " + dstFilePath);
                // Success clears pending; a failed store write reverts to the sequence-only key
                // and status 0 yet still finishes the task, leaving pending unchanged.
                if (store.updateMessage(conversation, message)) {
                    listener.onItemUpdated(conversation, message);
                    sent.set(true);
                    pending.set(false);
                    cancelTimer();
                    callback.onTaskFinished(this);
                } else {
                    // Rollback 序号
                    message.setMessageKey(ChatMessage.MessageKey.fromSequence(sequence));
                    message.setStatus(0);
                    listener.onItemUpdated(conversation, message);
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
