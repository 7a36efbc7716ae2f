/*
 * Uploads a contact-card message through the sendFile endpoint and records the server's answer in
 * the local message. run returns at once unless the inherited pending flag is set, then builds
 * form parameters with a card and a preview part per file entry, decrypts encrypted parts into the
 * temp directory, posts, and clears that directory. A parsed reply replaces the content, keys the
 * message by server serial number and local sequence, moves card and thumbnail files from temp to
 * final paths and persists; any failure in between goes to onError.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactSendingTask extends AbstractSendingTask {

    public ContactSendingTask(Context context, ConnectionProfile account,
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
            // Listeners see status 3 before any request work begins.
            message.setStatus(3);
            listener.onItemUpdated(conversation, message);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", account.getAppKey());
        params.put("token", account.getTokenValue());
        params.put("clientType", "1");
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        params.put("receiverType", String.valueOf(message.isPinned() ? 1 : 0));
        params.put("pushContent", message.getContent().getPushContent());

        PushFileMetaData content = (PushFileMetaData) message.getContent();
        ArrayList<FileParam> files = new ArrayList<>();
        ArrayList<PushFileMetaData.FileInfo> fileInfos = content.getFiles();
        // A null or empty file list skips all upload work and ends in onError.
        if (null != fileInfos && 0 < fileInfos.size()) {
            for (int i = 0; i < fileInfos.size(); i++) {
                PushFileMetaData.FileInfo fileInfo = fileInfos.get(i);

                // Preview text is keyed by entry index, e.g. entry 2 adds previewName_2; null or
                // empty text adds no key.
                if (!TextUtils.isEmpty(fileInfo.getPreviewName()))
                    params.put("previewName_" + i, fileInfo.getPreviewName());

                if (!TextUtils.isEmpty(fileInfo.getPreviewDescription()))
                    params.put("previewDescription_" + i, fileInfo.getPreviewDescription());

                // Every entry adds a "file" and a "previewFile" part under the same names, so two
                // entries give file, previewFile, file, previewFile and only list order tells
                // entries apart.
                files.add(new FileParam("file", "contact.vcf", "text/vcard", fileInfo.getFileUrl(), FeatureFlags.fileEncryptionEnabled));
                files.add(new FileParam("previewFile", "preview_contact.jpg", "text/vcard", fileInfo.getPreviewUrl(), FeatureFlags.fileEncryptionEnabled));
            }

            // Encrypted sources are decrypted into the temp dir first, because the upload must
            // send the plain bytes, each into a path of its own.
            for (FileParam param : files) {
                if (param.isEncrypted()) {
                    File srcFile = new File(param.getPath());
                    // Each encrypted part gets its own fresh temp path, and the FileParam is
                    // repointed to the decrypted copy before the post.
                    String destPath = FilePaths.newTempFilePath(context);
                    File destFile = new File(destPath);
                    FileEncryptor.decryptFile(srcFile, destFile);
                    param.setPath(destFile.getPath());
                }
            }

            BaseAPIResponse response = ApiHelper.postWithFiles(ApiUrls.buildUrl("api/message/sendFile"), params, files);

            // Runs once the post returns, whatever its result, so decrypted copies are removed
            // before the response is examined.
            FileUtil.deleteRecursively(new File(FilePaths.getTempDir(context)));

            if (null != response && response.isSuccess() && null != response.getData()) {
                // A payload that parses to null is reported as an error.
                Pair<BigInteger, PushFileMetaData> result = ApiResponseParser.parseMessagePayload(response.getData());
                if (null != result) {
                    BigInteger serialNumber = result.first;
                    PushFileMetaData meta = result.second;
                    ArrayList<PushFileMetaData.FileInfo> fks = meta.getFiles();
                    message.setContent(meta);
                    message.setStatus(1);
                    // The sequence is kept so the key can be rebuilt from it alone if persisting
                    // fails.
                    int sequence = message.getSequence();
                    message.setMessageKey(new ChatMessage.MessageKey(serialNumber, sequence));

                    // Walks the server's file list, not the request's; each index derives temp and
                    // final card and thumbnail paths, and a missing temp file or failed rename
                    // only logs a warning.
                    for (int index = 0; index < fks.size(); index++) {
                        String tempFilePath = FilePaths.getTempContactCardPath(context, account.getTbId(), message, index);
                        String dstFilePath = FilePaths.getContactCardPath(context, account.getTbId(), message, index);
                        if (!renameFile(tempFilePath, dstFilePath))
                            DebugLog.logWarning("ContactSendingTask", "Rename File Error: " + message.getSequence() + "/" + message.getMessageId() + "/" + index);

                        String tempFilePreviewPath = FilePaths.getTempContactThumbnailPath(context, account.getTbId(), message, index);
                        String dstFilePreviewPath = FilePaths.getContactThumbnailPath(context, account.getTbId(), message, index);
                        if (!renameFile(tempFilePreviewPath, dstFilePreviewPath))
                            DebugLog.logWarning("ContactSendingTask", "Rename Preview File Error: " + message.getSequence() + "/" + message.getMessageId() + "/" + index);
                    }

                    // Success marks the task sent and not pending, cancels its timer and reports
                    // it finished.
                    if (store.updateMessage(conversation, message)) {
                        listener.onItemUpdated(conversation, message);
                        sent.set(true);
                        pending.set(false);
                        cancelTimer();
                        callback.onTaskFinished(this);
                    } else {
                        // Rollback 序号
                        message.setMessageKey(ChatMessage.MessageKey.fromSequence(sequence));
                        // A failed store write reverts to the sequence-only key and status 0; the
                        // task is still marked sent and finished, but pending is left unchanged.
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
        } else {
            onError();
        }
    }

    /**
     * Returns false without a rename attempt when the source is absent, otherwise File.renameTo's
     * result.
     */
    private boolean renameFile(String from, String to) {
        File fromPath = new File(from);
        File toPath = new File(to);

        if (fromPath.exists()) {
            boolean result = fromPath.renameTo(toPath);
            return result;
        } else {
            return false;
        }
    }
}
