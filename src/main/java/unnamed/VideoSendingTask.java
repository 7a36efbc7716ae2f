/*
 * Sends a single video and its preview image for one message. run() copies the chosen video and
 * preview to per-message temp paths, deleting sources whose names mark them as temporary, and
 * points videoInfo at the copies. It decrypts encrypted parts and uploads both as one multipart
 * request. On success it adopts the server's file data, moves the staged files to their final
 * paths and stores the message. Copy, upload and parse failures go through the base onError. The
 * static helpers convert a video and make its thumbnail before sending.
 */
package unnamed;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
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
import org.telegram.messenger.android.MediaController;
import org.telegram.messenger.android.video.VideoEditedInfo;

public class VideoSendingTask extends AbstractSendingTask
{
    /**
     * Supplies the video path through getPhone() and the preview path; run() rewrites both to the
     * staged copies.
     */
    private ContactItem videoInfo;

    public VideoSendingTask(ContactItem videoInfo, Context context, ConnectionProfile account,
                            OutgoingMessage message, ChatKey conversation,
                            TeamworkService service, ConversationDatabase store,
                            SendingTaskCallback callback, ConversationItemListener listener)
    {
        super(context, account, message, conversation, service, store, callback, listener);
        this.videoInfo = videoInfo;
    }

    @Override
    public void run()
    {
        if (!pending.get()) {
            return;
        }

        // Status 8 is reported while the files are being staged, and status 3 once the upload
        // parts are ready.
        message.setStatus(8);
        listener.onItemRemoved(this.conversation, message);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appKey", account.getAppKey());
        params.put("token", account.getTokenValue());
        params.put("clientType", "1");
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        params.put("receiverType", String.valueOf(message.isPinned() ? 1 : 0));

        params.put("pushContent", message.getContent().getPushContent());

        // The reply becomes a JSON meta field only when present. A JSON error is printed and the
        // meta field is still sent, without the reply.
        if (message.getContent().getReply() != null) {
            JSONObject meta = new JSONObject();
            try {
                // reply
                meta.put("reply", message.getContent().getReply());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.put("meta", meta.toString());
        }

        String phone = videoInfo.getPhone();
        String previewPath = videoInfo.getPreviewPath();

        // Index 0 is used throughout because this task handles exactly one video.
        String videoPath = FilePaths.getTempVideoPath(context, account.getTbId(), message, 0);
        String thumbnailPath = FilePaths.getTempVideoThumbnailPath(context, account.getTbId(), message, 0);

        File videoFile = new File(videoPath);
        // A failed copy is reported as an error and the send stops before the source is touched.
        try {
            FileUtil.copyFile(new File(phone), videoFile);
        } catch (IOException e) {
            e.printStackTrace();
            onError();
            return;
        }

        // The file name after the last slash decides deletion. For example,
        // /x/_teamwork_temp_12.mp4 gives _teamwork_temp_12.mp4, which matches, so that source is
        // removed once copied.
        String origVideoName = phone.substring(phone.lastIndexOf("/") + 1);
        if (origVideoName.startsWith("_teamwork_temp_")) {
            FileUtil.deleteFile(new File(phone));
        }

        File file = new File(thumbnailPath);
        // Unlike the video copy, a failed preview copy is only printed and the send continues.
        try {
            FileUtil.copyFile(new File(previewPath), file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String origThumbnailName = previewPath.substring(previewPath.lastIndexOf("/") + 1);
        if (origThumbnailName.startsWith("_teamwork_temp_")) {
            FileUtil.deleteFile(new File(previewPath));
        }

        videoInfo.setPhone(videoFile.getAbsolutePath());
        videoInfo.setPreviewPath(file.getAbsolutePath());

        if (!TextUtils.isEmpty(videoInfo.getPreviewName())) {
            params.put("previewName_0", videoInfo.getPreviewName());
        }
        if (!TextUtils.isEmpty(videoInfo.getPreviewDescription())) {
            params.put("previewDescription_0", videoInfo.getPreviewDescription());
        }

        String contentTypeVideo = "video/" + ".mp4".replace(".", "");
        // For example, a compress format named JPEG gives image/jpeg.
        String contentTypeImage = "image/" + ImageConstants.COMPRESS_FORMAT.name().toLowerCase();
        ArrayList<FileParam> fileParams = new ArrayList<FileParam>();
        fileParams.add(new FileParam("file_0", "video.mp4", contentTypeVideo, videoInfo.getPhone(), FeatureFlags.fileEncryptionEnabled));
        fileParams.add(new FileParam("previewFile_0", "preview_video.jpg", contentTypeImage, videoInfo.getPreviewPath(), FeatureFlags.fileEncryptionEnabled));

        message.setStatus(3);
        listener.onItemRemoved(this.conversation, message);

        for (FileParam fileParam : fileParams) {
            if (fileParam.isEncrypted()) {
                File file2 = new File(fileParam.getPath());
                String tmpPath = FilePaths.newTempFilePath(context);
                File tmpFile = new File(tmpPath);
                FileEncryptor.decryptFile(file2, tmpFile);
                fileParam.setPath(tmpFile.getPath());
            }
        }

        // Message: Start to upload file
        BaseAPIResponse response = ApiHelper.postWithFiles(ApiUrls.buildUrl("api/message/sendFile"), params, fileParams);
        // The temp directory is wiped before the response is checked, which removes the decrypted
        // copies on both success and failure.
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

        ArrayList<PushFileMetaData.FileInfo> fileInfos = data.getFiles();

        // The server's data keeps its own reply if it has one. Otherwise the local reply is copied
        // in, so replacing the content does not drop it.
        if (data.getReply() == null) {
            data.setReply(message.getContent().getReply());
        }
        message.setContent(data);

        message.setStatus(1);
        int sequence = message.getSequence();
        // The key is set before the rename paths are built, so they are computed from the message
        // carrying its server id.
        message.setMessageKey(new ChatMessage.MessageKey(id, sequence));

        // Rename temp file
        if (!renameFile(
                FilePaths.getTempVideoPath(context, account.getTbId(), message, 0),
                FilePaths.getVideoPath(context, account.getTbId(), message, 0)
        )) {
            DebugLog.logWarning(
                    "VideoSendingTask",
                    "Rename File Error: " + message.getSequence() + "/" + message.getMessageId() + "/0"
            );
        }
        // Rename temp preview
        if (!renameFile(
                FilePaths.getTempVideoThumbnailPath(context, account.getTbId(), message, 0),
                FilePaths.getVideoThumbnailPath(context, account.getTbId(), message, 0)
        )) {
            DebugLog.logWarning(
                    "VideoSendingTask",
                    "Rename Preview File Error: " + message.getSequence() + "/" + message.getMessageId() + "/0"
            );
        }
        // This needs at least one entry in the server's file list; an empty list throws
        // IndexOutOfBoundsException. The flag is set even if the renames above failed.
        fileInfos.get(0).setFileContentValid(true);

        if (store.updateMessage(this.conversation, message)) {
            listener.onItemRemoved(this.conversation, message);
            sent.set(true);
            pending.set(false);
            cancelTimer();
            callback.onTaskFinished(this);
        } else {
            // When the store write fails, the key returns to the sequence alone with status 0.
            // sent is set while pending stays true, so the timer and later cancels do nothing.
            message.setMessageKey(ChatMessage.MessageKey.fromSequence(sequence));
            message.setStatus(0);
            listener.onItemRemoved(this.conversation, message);
            sent.set(true);
            cancelTimer();
            callback.onTaskFinished(this);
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
        // With encryption on, the converted output is encrypted into a temp file named after the
        // current time in milliseconds under the external files directory, and that file then
        // replaces output. True is returned once conversion succeeds, regardless of the encryption
        // or rename result.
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
        // Saves a MINI_KIND frame thumbnail at quality 100 in ImageConstants.COMPRESS_FORMAT,
        // encrypted when FeatureFlags.fileEncryptionEnabled is set.
        return FileEncryptor.saveBitmap(
                ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND),
                thumbnailPath,
                ImageConstants.COMPRESS_FORMAT,
                100,
                FeatureFlags.fileEncryptionEnabled
        );
    }
}
