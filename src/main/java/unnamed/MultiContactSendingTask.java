/*
 * Sends several contact cards as one message through the sendFile endpoint, taking preview text
 * and the presence of a preview from the ContactItem list given to the constructor. run needs the
 * pending flag, shows status 8, adds the common parameters and an optional reply wrapped as "meta"
 * JSON, builds a card part per item plus a preview part where the item has a preview path, shows
 * status 3, decrypts encrypted parts into the temp directory, posts and clears it. A parsed reply
 * keeps the local reply when the server sends none, keys the message by serial number and
 * sequence, moves each card and thumbnail to its final path, marks each returned file valid and
 * persists; other outcomes call onError.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MultiContactSendingTask extends AbstractSendingTask {

    /**
     * List order fixes each card's index, used both in the previewName_i and previewDescription_i
     * keys and in the temp card and thumbnail paths.
     */
    private ArrayList<ContactItem> previewItems;

    public MultiContactSendingTask(ArrayList<ContactItem> previewItems, Context context, ConnectionProfile account, OutgoingMessage message, ChatKey conversation, TeamworkService service,
        ConversationDatabase store, SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
        this.previewItems = previewItems;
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
        // When a reply exists it is sent as {"reply": ...} in meta; a JSONException is printed and
        // meta is still sent without that key.
        if (null != message.getContent().getReply()) {
            JSONObject jsonObjectMeta = new JSONObject();
            try {
                jsonObjectMeta.put("reply", message.getContent().getReply());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("meta", jsonObjectMeta.toString());
        }

        ArrayList<FileParam> files = new ArrayList<>();
        // An empty list posts with no file parts at all, whereas ContactSendingTask ends in
        // onError for an empty file list.
        for (int i = 0; i < previewItems.size(); i++) {
            ContactItem item = previewItems.get(i);
            // Card and thumbnail bytes come from temp paths derived from the message and index i;
            // the item's own preview path is only tested for emptiness.
            String filePath = FilePaths.getTempContactCardPath(context, account.getTbId(), message, i);
            String previewFilePath = FilePaths.getTempContactThumbnailPath(context, account.getTbId(), message, i);

            if (!TextUtils.isEmpty(item.getPreviewName()))
                params.put("previewName_" + i, item.getPreviewName());

            if (!TextUtils.isEmpty(item.getPreviewDescription()))
                params.put("previewDescription_" + i, item.getPreviewDescription());

            files.add(new FileParam("file", "contact.vcf", "text/vcard", filePath, FeatureFlags.fileEncryptionEnabled));

            // Items without a preview path add no previewFile part, so card and preview parts need
            // not alternate in the list.
            if (!TextUtils.isEmpty(item.getPreviewPath())) {
                files.add(new FileParam("previewFile", "preview_contact.jpg", "text/vcard", previewFilePath, FeatureFlags.fileEncryptionEnabled));
            }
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
                ArrayList<PushFileMetaData.FileInfo> fks = meta.getFiles();

                // Keeps the local reply when the server's payload has none.
                if (null == meta.getReply()) {
                    meta.setReply(message.getContent().getReply());
                }
                message.setContent(meta);
                message.setStatus(1);
                int sequence = message.getSequence();
                message.setMessageKey(new ChatMessage.MessageKey(serialNumber, sequence));

                // Each index of the server's file list renames card and thumbnail from temp to
                // final paths, logging rather than failing on a false rename, then marks that
                // entry valid.
                for (int sequenceNum = 0; sequenceNum < fks.size(); sequenceNum++) {
                    String tempFilePath = FilePaths.getTempContactCardPath(context, account.getTbId(), message, sequenceNum);
                    String dstFilePath = FilePaths.getContactCardPath(context, account.getTbId(), message, sequenceNum);
                    if (!renameFile(tempFilePath, dstFilePath))
                        DebugLog.logWarning("ContactSendingTask", "Rename File Error: " + message.getSequence() + "/" + message.getMessageId() + "/" + sequenceNum);

                    String tempFilePreviewPath = FilePaths.getTempContactThumbnailPath(context, account.getTbId(), message, sequenceNum);
                    String dstFilePreviewPath = FilePaths.getContactThumbnailPath(context, account.getTbId(), message, sequenceNum);
                    if (!renameFile(tempFilePreviewPath, dstFilePreviewPath))
                        DebugLog.logWarning("ContactSendingTask", "Rename Preview File Error: " + message.getSequence() + "/" + message.getMessageId() + "/" + sequenceNum);

                    //设置contentValid
                    fks.get(sequenceNum).setFileContentValid(true);
                }

                // Success clears pending; a failed store write reverts to the sequence-only key
                // and status 0 and still finishes the task, leaving pending unchanged.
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
