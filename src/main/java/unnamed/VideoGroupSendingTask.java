/*
 * Uploads a group of videos, each with a preview image, as one multipart request and records the
 * server's answer on the message. run() builds form fields and file parts from the message's file
 * list and decrypts encrypted sources into the temp directory. It then posts the request and
 * clears the temp directory. On success it moves the staged video and thumbnail files to their
 * final paths and stores the message with its server id. Upload, parse and empty-list failures end
 * in the base onError. The static helpers convert a video, with optional encryption, and make a
 * thumbnail.
 */
package unnamed;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.android.MediaController;
import org.telegram.messenger.android.video.VideoEditedInfo;

public class VideoGroupSendingTask extends AbstractSendingTask
{

    public VideoGroupSendingTask(Context context, ConnectionProfile account, OutgoingMessage message,
                                 ChatKey conversation, TeamworkService service, ConversationDatabase store,
                                 SendingTaskCallback callback, ConversationItemListener listener)
    {
        super(context, account, message, conversation, service, store, callback, listener);
    }


    @Override
    public void run()
    {
        // A cancelled task returns before touching the message.
        if (!pending.get()) {
            return;
        }

        message.setStatus(3);
        listener.onItemRemoved(this.conversation, message);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appKey", account.getAppKey());
        params.put("token", account.getTokenValue());
        params.put("clientType", "1");
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        params.put("receiverType", String.valueOf(message.isPinned() ? 1 : 0));

        params.put("pushContent", message.getContent().getPushContent());

        ArrayList<FileParam> fileParams = new ArrayList<FileParam>();

        // The content must be PushFileMetaData; any other content type throws ClassCastException
        // here. A null or empty file list skips the upload and goes to onError.
        ArrayList<PushFileMetaData.FileInfo> fileInfos = ((PushFileMetaData)message.getContent()).getFiles();
        if (fileInfos != null && fileInfos.size() > 0) {
            for (int i = 0; i < fileInfos.size(); i ++) {
                PushFileMetaData.FileInfo fileInfo = fileInfos.get(i);

                if (!TextUtils.isEmpty(fileInfo.getPreviewName())) {
                    // Form fields and file parts carry the file's index. For example, file 0 uses
                    // previewName_0, file_0 and previewFile_0.
                    params.put("previewName_" + i, fileInfo.getPreviewName());
                }
                if (!TextUtils.isEmpty(fileInfo.getPreviewDescription())) {
                    params.put("previewDescription_" + i, fileInfo.getPreviewDescription());
                }

                // This evaluates to video/mp4, and the same type is also sent for the preview
                // part.
                String fileContentType = "video/" + ".mp4".replace(".", "");
                // Each part is marked encrypted when FeatureFlags.fileEncryptionEnabled is set,
                // and that mark drives the decryption pass below.
                FileParam fileParam = new FileParam("file_" + i, "video.mp4", fileContentType, fileInfo.getFileUrl(), FeatureFlags.fileEncryptionEnabled);
                FileParam previewParam = new FileParam("previewFile_" + i, "preview_video.jpg", fileContentType, fileInfo.getPreviewUrl(), FeatureFlags.fileEncryptionEnabled);
                fileParams.add(fileParam);
                fileParams.add(previewParam);
            }

            // Encrypted sources are decrypted into the temp dir and uploaded from there. Each file
            // gets its own temp name.
            for (FileParam fileParam : fileParams) {
                if (fileParam.isEncrypted()) {
                    File file = new File(fileParam.getPath());
                    String tmpPath = FilePaths.newTempFilePath(context);
                    File tmpFile = new File(tmpPath);
                    FileEncryptor.decryptFile(file, tmpFile);
                    fileParam.setPath(tmpFile.getPath());
                }
            }

            // Message: Start to upload file
            BaseAPIResponse response = ApiHelper.postWithFiles(ApiUrls.buildUrl("api/message/sendFile"), params, fileParams);
            // The temp directory is wiped before the result is checked, so the decrypted copies
            // are removed whether or not the upload succeeded.
            FileUtil.deleteRecursively(new File(FilePaths.getTempDir(context)));
            if (response == null || !response.isSuccess() || response.getData() == null) {
                onError();
                return;
            }

            Pair<BigInteger, PushFileMetaData> result = ApiResponseParser.parseMessagePayload(response.getData());
            // An unparseable reply is reported as an error.
            if (result == null) {
                onError();
                return;
            }

            BigInteger id = result.first;
            PushFileMetaData data = result.second;

            // From here on the server's file list replaces the local one, so the rename loop runs
            // once per file the server returned.
            fileInfos = data.getFiles();

            message.setContent(data);
            message.setStatus(1);
            int sequence = message.getSequence();
            // The key is set before the paths are built, so the renames below work from the
            // message as updated with its server id.
            message.setMessageKey(new ChatMessage.MessageKey(id, sequence));

            for (int i = 0; i < fileInfos.size(); i ++) {
                // Rename temp file
                if (!renameFile(
                        FilePaths.getTempVideoPath(context, account.getTbId(), message, i),
                        FilePaths.getVideoPath(context, account.getTbId(), message, i)
                )) {
                    // A failed rename is only logged. The entry is still marked valid and the send
                    // still completes.
                    DebugLog.logWarning(
                            "VideoSendingTask",
                            "Rename File Error: " + message.getSequence() + "/" + message.getMessageId() + "/" + i
                    );
                }
                // Rename temp preview
                if (!renameFile(
                        FilePaths.getTempVideoThumbnailPath(context, account.getTbId(), message, i),
                        FilePaths.getVideoThumbnailPath(context, account.getTbId(), message, i)
                )) {
                    DebugLog.logWarning(
                            "VideoSendingTask",
                            "Rename Preview File Error: " + message.getSequence() + "/" + message.getMessageId() + "/" + i
                    );
                }
                fileInfos.get(i).setFileContentValid(true);
            }

            if (store.updateMessage(this.conversation, message)) {
                listener.onItemRemoved(this.conversation, message);
                sent.set(true);
                pending.set(false);
                cancelTimer();
                callback.onTaskFinished(this);
            } else {
                // When the store write fails, the key returns to the sequence alone with status 0.
                // sent is set while pending stays true, so later timer runs and cancels do
                // nothing.
                message.setMessageKey(ChatMessage.MessageKey.fromSequence(sequence));
                message.setStatus(0);
                listener.onItemRemoved(this.conversation, message);
                sent.set(true);
                cancelTimer();
                callback.onTaskFinished(this);
            }
        } else {
            onError();
        }
    }

    private static boolean renameFile(String oldPath, String newPath)
    {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // Returns false when the source file is missing or when File.renameTo fails.
        if (oldFile.exists()) {
            return oldFile.renameTo(newFile);
        }
        return false;
    }

    public static boolean convertVideo(Context context, VideoEditedInfo videoEditedInfo, File output)
    {
        // With encryption on, the converted file is encrypted into a temp file named after the
        // current time in milliseconds under the app's external files directory, and that file
        // then replaces output. True is returned once conversion succeeds, whatever the encryption
        // or rename step does.
        if (FeatureFlags.fileEncryptionEnabled) {
            boolean result = MediaController.convertVideo(videoEditedInfo, output);
            if (result) {
                String tmpPath = context.getExternalFilesDir(null)
                        + File.separator + System.currentTimeMillis() + ".temp";
                File tmpFile = new File(tmpPath);
                FileEncryptor.encryptFile(output, tmpFile);
                if (tmpFile.exists()) {
                    renameFile(tmpFile.getPath(), output.getPath());
                }
                return true;
            }
            return false;
        } else {
            return MediaController.convertVideo(videoEditedInfo, output);
        }
    }

    public static boolean createThumbnail(String videoPath, String thumbnailPath)
    {
        // Builds a MINI_KIND frame thumbnail and saves it at quality 100 in
        // ImageConstants.COMPRESS_FORMAT, encrypted when the feature flag is on.
        return FileEncryptor.saveBitmap(
                ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND),
                thumbnailPath,
                ImageConstants.COMPRESS_FORMAT,
                100,
                FeatureFlags.fileEncryptionEnabled
        );
    }

}
