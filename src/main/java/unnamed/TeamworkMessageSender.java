/*
 * Builds outgoing chat messages for text, voice, picked files (image, video, contact card, generic
 * file), locations and forwards, and hands each to a per-kind sending task run on the executor
 * inherited from MessageSendingManager. Most send paths create an OutgoingMessage and register its
 * task in sendingTasks under the target ChatKey and the message sequence. They then set status 2,
 * insert or update the row in the store, notify queued or failed listeners, and submit the task.
 * Voice is streamed: SoundRecorder callbacks find the task again by rebuilding the ChatKey from
 * the message and pass PCM frames to OpusPacketizer. Its packet callback queues the encoded
 * packets on the streaming task and resubmits that task. Resends enter through sendMessage and
 * dispatchMessage with the resend flag set.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TeamworkMessageSender extends MessageSendingManager {
    private static final float DEFAULT_THRESHOLD_RATIO = 0.6f;
    private static final float DEFAULT_THRESHOLD_LIMIT = 60f;

    /**
     * Static, so they are shared by every sender. They are read only when the constructor builds
     * the recorder, so a later setThresholdLimit call affects only senders constructed after it.
     */
    private static float thresholdRatio = DEFAULT_THRESHOLD_RATIO;
    private static float thresholdLimit = DEFAULT_THRESHOLD_LIMIT;

    /**
     * Only this exact instance can be detached from the connection in release, so getListener must
     * hand out this same object for registration.
     */
    private ConnectionStateListener messageListener = new ConnectionStateListener() {
        @Override
        public void onStateChanged(BaseConnection baseConnection, BaseConnection.ConnectionState connectionState, Exception e) {
            // Connection state changes are not handled here.
        }
    };
    /**
     * Captures 16 kHz mono 16-bit PCM from the microphone and reports frames, peaks and lifecycle
     * events to recorderCallback, passing the OutgoingMessage given to start as the token.
     */
    private SoundRecorder voiceRecorder;
    /**
     * Encodes recorded frames and returns batches of socket messages through senderCallback. The
     * fetch calls drain what has been encoded for a message.
     */
    private OpusPacketizer mediaManager;
    private boolean voiceAllowed = true;
    private ConnectionProfile accountInfo;
    /**
     * Copy-on-write list, so the notify methods can iterate without locking while add and remove
     * run concurrently.
     */
    private CopyOnWriteArrayList<ProgressListener> listeners2;

    /**
     * Field initializers run after super() and before this body, so recorderCallback is already
     * assigned when it is handed to the recorder.
     */
    public TeamworkMessageSender(Context context, ConnectionProfile accountInfo, TeamworkService service, ConversationDatabase store) {
        super(context, accountInfo, service, store);
        this.accountInfo = accountInfo;
        voiceRecorder = new SoundRecorder(context, MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 60, thresholdRatio, thresholdLimit, recorderCallback);
        mediaManager = new OpusPacketizer();
        listeners2 = new CopyOnWriteArrayList<>();
    }

    public ConnectionStateListener getListener() {
        return messageListener;
    }

    /**
     * Teardown order: the executor stops accepting work, registered tasks are forgotten, then the
     * recorder and packetizer are released. The connection listener is detached only when a
     * service and connection exist.
     */
    public void release() {
        executor.shutdown();
        sendingTasks.clear();
        voiceRecorder.release();
        mediaManager.shutdown();
        if (service != null && service.getConnection() != null) {
            service.getConnection().removeStateListener(messageListener);
        }
    }

    public void sendText(ChatKey target, String content, TextMessage.LinkPreview anchor, TextMessage.Mention mention, JSONObject extra) {
        startTextSend(target, content, anchor, mention, extra, null);
    }

    public void sendText(ChatKey target, String content, TextMessage.LinkPreview anchor, TextMessage.Mention mention, JSONObject extra, JSONObject meta) {
        startTextSend(target, content, anchor, mention, extra, meta);
    }

    /**
     * Runs on a fresh thread, so message-id allocation and the store insert never block the
     * caller. The group flag of the target picks the group or one-to-one text type name.
     */
    private void startTextSend(final ChatKey target, final String content, final TextMessage.LinkPreview anchor, final TextMessage.Mention mention, final JSONObject extra, final JSONObject meta) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutgoingMessage message = createMessage(target);
                boolean isGroup = target.isGroup();
                TextMessage objectContent = new TextMessage(!isGroup ? "tb_text" : "tb_text_gp", meta);
                objectContent.setReply(extra);
                objectContent.setContent(content);
                objectContent.setLinkPreview(anchor);
                objectContent.setMention(mention);
                message.setContent(objectContent);
                enqueueSendTask(target, message, false);
            }
        }).start();
    }

    /**
     * Only content type 1 is accepted here, so other message kinds return silently without being
     * stored or queued.
     */
    private void enqueueSendTask(ChatKey target, OutgoingMessage message, boolean resend) {
        if (message.getContentType() != 1) {
            return;
        }

        AbstractSendingTask task = new TextSendingTask(context, accountInfo, message, target, service, store, this, this);

        // Tasks are keyed by message sequence inside the per-target map, and a second task with
        // the same sequence replaces the first. Registration comes before the store write and
        // before submit, so a cancel or callback arriving in between can already find the task.
        if (sendingTasks.containsKey(target)) {
            sendingTasks.get(target).put(task.getMessage().getSequence(), task);
        } else {
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = new ConcurrentHashMap<>();
            targetTasks.put(task.getMessage().getSequence(), task);
            sendingTasks.put(target, targetTasks);
        }

        message.setStatus(2);
        // A resend updates the stored row and raises the failed notifications. A new message is
        // inserted through insertMessage and raises the queued notifications.
        if (resend) {
            store.updateMessage(target, message);
            notifyListenersFailed(target, message);
            notifyConversationFailed(target, message);
        } else {
            store.insertMessage(target, message);
            notifyListenersQueued(target, message);
            notifyConversationQueued(target, message);
        }

        // Submitted last, so the task never runs before its message row exists.
        executor.submit(task);
    }

    public static float getThresholdLimit() {
        return thresholdLimit;
    }

    public static void setThresholdLimit(float thresholdLimit) {
        TeamworkMessageSender.thresholdLimit = thresholdLimit;
    }

    /**
     * Checking contains under the lock keeps one entry per listener even if the same listener is
     * added twice concurrently.
     */
    public synchronized void addListener(ProgressListener listener) {
        if (!listeners2.contains(listener)) {
            listeners2.add(listener);
        }
    }

    public synchronized void removeListener(ProgressListener listener) {
        listeners2.remove(listener);
    }

    /**
     * The recorded frame duration from onFrameRecorded arrives here and is passed to each
     * listener's onStatusChanged.
     */
    protected void notifyProgress(int progress) {
        for (ProgressListener listener : listeners2) {
            listener.onStatusChanged(progress);
        }
    }

    /**
     * Peak amplitude from the recorder is passed to each listener's onProgress.
     */
    protected void notifyAmplitude(float amp) {
        for (ProgressListener listener : listeners2) {
            listener.onProgress(amp);
        }
    }

    /**
     * Fired when the recorder reports its maximum duration, calling onFinish on every listener.
     */
    protected void notifyRecordingStop() {
        for (ProgressListener listener : listeners2) {
            listener.onFinish();
        }
    }

    /**
     * Returns the message only when the recorder both prepares and starts. Queued notifications
     * are sent only in that case, and either failure returns null. voiceAllowed starts true and
     * nothing in this class changes it.
     */
    public OutgoingMessage sendVoice(final ChatKey target, final JSONObject extra) {
        OutgoingMessage msg = createMessage(target);
        AudioPayload objMsg = new AudioPayload(!target.isGroup() ? "tb_voice" : "tb_voice_gp", null);
        objMsg.setReply(extra);
        msg.setContent(objMsg);
        // Runs before prepare and start, because starting the recorder triggers onStartRequested,
        // which needs to find a registered task for this message.
        submitMessage(target, msg, voiceRecorder);
        if (voiceRecorder.prepare(voiceAllowed)) {
            if (voiceRecorder.start(msg)) {
                notifyListenersQueued(target, msg);
                notifyConversationQueued(target, msg);
                return msg;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void onVoiceRecordCancelled(ChatKey target, ChatMessage message) {
        voiceRecorder.stop();
    }

    /**
     * When the recorder does not finish a recording, the message's task is removed from the target
     * map. If it is a streaming voice task, its recording is cancelled as well. A missing or empty
     * target map, or an unknown sequence, ends the call quietly.
     */
    public void cancelSendTask(ChatKey target, ChatMessage message) {
        if (!voiceRecorder.stopAndFinish()) {
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);
            if (targetTasks == null || targetTasks.size() <= 0) {
                return;
            }
            AbstractSendingTask task = targetTasks.remove(message.getSequence());
            if (task == null) {
                return;
            }
            if (task instanceof StreamingVoiceSendingTask) {
                ((StreamingVoiceSendingTask) task).cancelRecording();
            }
        }
    }

    /**
     * Same flow as enqueueSendTask, but only content type 2 is accepted and a VoiceSendingTask is
     * built.
     */
    private void enqueueAudioTask(ChatKey target, OutgoingMessage message, boolean resend) {
        if (message.getContentType() != 2) {
            return;
        }
        AbstractSendingTask task = new VoiceSendingTask(context, accountInfo, message, target, service, store, this, this);

        if (sendingTasks.containsKey(target)) {
            sendingTasks.get(target).put(task.getMessage().getSequence(), task);
        } else {
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = new ConcurrentHashMap<>();
            targetTasks.put(task.getMessage().getSequence(), task);
            sendingTasks.put(target, targetTasks);
        }

        message.setStatus(2);
        if (resend) {
            store.updateMessage(target, message);
            notifyListenersFailed(target, message);
            notifyConversationFailed(target, message);
        } else {
            store.insertMessage(target, message);
            notifyListenersQueued(target, message);
            notifyConversationQueued(target, message);
        }

        executor.submit(task);
    }

    public void sendFiles(final int mediaType, final ChatKey target, final ArrayList<ContactItem> sendEntities) {
        sendFilesWithExtra(mediaType, target, sendEntities, null);
    }

    /**
     * Validation runs on the caller's thread, so a null, empty or rejected entry list returns at
     * once with only a warning logged. Because every accepted media type has at least one entry,
     * the background thread can read entry 0 safely.
     */
    public void sendFilesWithExtra(final int mediaType, final ChatKey target, final ArrayList<ContactItem> sendEntities, final JSONObject extra) {
        if (sendEntities == null || sendEntities.size() == 0 || !validateFiles(mediaType, sendEntities)) {
            DebugLog.logWarning("TeamworkMessageSender", "Send File Message Fail: invalid FileSendEntities for [" + mediaType + "]");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Create message object
                OutgoingMessage message = createMessage(target);
                PushFileMetaData objectContent = createFileContent(mediaType, target);
                objectContent.setReply(extra);
                message.setContent(objectContent);

                // Prepare media files
                try {
                    // Copies or compresses the picked source into per-message temp paths and fills
                    // the file info. Any failure here ends the thread before anything is stored,
                    // so no row or notification exists for that message.
                    prepareFileMessage(mediaType, message, objectContent, sendEntities);
                } catch (PrepareFailedException e) {
                    DebugLog.logError("TeamworkMessageSender", "Send File Message Fail: prepare sending file fail.");
                    return;
                }

                // Save basic message
                message.setStatus(2);
                // The row is stored and listeners notified before the task is built. An unmatched
                // media type would leave a stored queued message with no task, but validateFiles
                // already rejects such types.
                store.insertMessage(target, message);

                // Enqueue task
                notifyListenersQueued(target, message);
                notifyConversationQueued(target, message);

                AbstractSendingTask task = null;
                switch (mediaType) {
                    case MediaType.IMAGE:
                        // Image and contact tasks get the whole entry list. Video and file tasks
                        // get only the first entry, which validation guarantees is the only one.
                        task = new ImageSendingTask(sendEntities, context, accountInfo, message, target, service, store, TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                    case MediaType.VIDEO:
                        ContactItem videoEntity = sendEntities.get(0);
                        task = new VideoSendingTask(videoEntity, context, accountInfo, message, target, service, store, TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                    case MediaType.CONTACT:
                        task = new MultiContactSendingTask(sendEntities, context, accountInfo, message, target, service, store, TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                    case MediaType.FILE:
                        ContactItem fileEntity = sendEntities.get(0);
                        task = new PickedFileSendingTask(fileEntity, context, accountInfo, message, target, service, store, TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                    default:
                        break;
                }
                if (task == null) {
                    return;
                }
                if (sendingTasks.containsKey(target)) {
                    ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);
                    targetTasks.put(task.getMessage().getSequence(), task);
                } else {
                    ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = new ConcurrentHashMap<>();
                    targetTasks.put(task.getMessage().getSequence(), task);
                    sendingTasks.put(target, targetTasks);
                }

                executor.submit(task);
            }
        }).start();
    }

    /**
     * In these entries getPhone supplies the source path and getContactName the MIME type. Images
     * accept any number of entries, each needing a path, an image MIME type and a resolvable
     * extension. Video, contact and file allow exactly one entry, and an unknown media type is
     * rejected. Example: one entry with MIME "video/mp4" and a path passes as VIDEO, but two such
     * entries return false.
     */
    private boolean validateFiles(int mediaType, ArrayList<ContactItem> sendEntities) {
        switch (mediaType) {
            case MediaType.IMAGE:
                for (ContactItem entity : sendEntities) {
                    String path = entity.getPhone();
                    String mimeType = entity.getContactName();
                    if (TextUtils.isEmpty(path) || TextUtils.isEmpty(mimeType) || !mimeType.startsWith("image") || TextUtils.isEmpty(FileUtil.getFileExtension(mimeType, path))) {
                        return false;
                    }
                }
                return true;
            case MediaType.VIDEO:
                if (sendEntities.size() > 1) {
                    return false;
                }
                ContactItem entity = sendEntities.get(0);
                String path = entity.getPhone();
                String mimeType = entity.getContactName();
                return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(mimeType) && mimeType.startsWith("video") && !TextUtils.isEmpty(FileUtil.getFileExtension(mimeType, path));
            case MediaType.CONTACT:
                if (sendEntities.size() > 1) {
                    return false;
                }
                entity = sendEntities.get(0);
                path = entity.getPhone();
                mimeType = entity.getContactName();
                return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(mimeType) && mimeType.startsWith("text/vcard") && !TextUtils.isEmpty(FileUtil.getFileExtension(mimeType, path));
            case MediaType.FILE:
                if (sendEntities.size() > 1) {
                    return false;
                }
                entity = sendEntities.get(0);
                path = entity.getPhone();
                mimeType = entity.getContactName();
                // Generic files need no particular MIME prefix, only a non-empty path, a MIME type
                // and an extension that FileUtil can resolve.
                return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(FileUtil.getFileExtension(mimeType, path));
            default:
                return false;
        }
    }

    /**
     * Used only for resends. The message must be content type 3 and must still have all its local
     * files for this account, otherwise nothing is queued.
     */
    private void startMediaTask(int mediaType, ChatKey target, OutgoingMessage message, boolean resend) {
        if (message.getContentType() != 3
                || !message.hasAllFiles(context, accountInfo.getTbId())) {
            return;
        }

        AbstractSendingTask task = null;
        switch (mediaType) {
            case MediaType.IMAGE:
                task = new ImageBatchSendingTask(context, accountInfo, message, target, service, store, this, this);
                break;
            case MediaType.VIDEO:
                task = new VideoGroupSendingTask(context, accountInfo, message, target, service, store, this, this);
                break;
            case MediaType.CONTACT:
                task = new ContactSendingTask(context, accountInfo, message, target, service, store, this, this);
                break;
            case MediaType.FILE:
                task = new FileSendingTask(context, accountInfo, message, target, service, store, this, this);
                break;
            default:
                break;
        }
        if (task == null) {
            return;
        }

        if (sendingTasks.containsKey(target)) {
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);

            // On resend, a task already registered under the same sequence means the message is in
            // flight, so returning here avoids a second concurrent send. The check is made only
            // when the target already has a task map.
            if (resend) {
                if (targetTasks.get(task.getMessage().getSequence()) != null) {
                    return;
                }
            }

            targetTasks.put(task.getMessage().getSequence(), task);
        } else {
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = new ConcurrentHashMap<>();
            targetTasks.put(task.getMessage().getSequence(), task);
            sendingTasks.put(target, targetTasks);
        }

        message.setStatus(2);

        if (resend) {
            store.updateMessage(target, message);
            notifyListenersFailed(target, message);
            notifyConversationFailed(target, message);
        } else {
            store.insertMessage(target, message);
            notifyListenersQueued(target, message);
            notifyConversationQueued(target, message);
        }

        executor.submit(task);
    }

    /**
     * Returns null for an unknown media type. The group flag of the target selects the _gp variant
     * of the type name.
     */
    private PushFileMetaData createFileContent(int mediaType, ChatKey target) {
        PushFileMetaData objCont = null;
        switch (mediaType) {
            case MediaType.IMAGE:
                objCont = new PushFileMetaData(target.isGroup() ? "tb_img_gp" : "tb_img", null);
                break;
            case MediaType.VIDEO:
                objCont = new PushFileMetaData(target.isGroup() ? "tb_video_gp" : "tb_video", null);
                break;
            case MediaType.CONTACT:
                objCont = new PushFileMetaData(target.isGroup() ? "tb_contact_gp" : "tb_contact", null);
                break;
            case MediaType.FILE:
                objCont = new PushFileMetaData(target.isGroup() ? "tb_file_gp" : "tb_file", null);
                break;
            default:
                break;
        }
        return objCont;
    }

    /**
     * Each branch reads only entry 0 and writes a single FileInfo into the content. Source files
     * whose names mark them as temporary are deleted once they have been copied or compressed. The
     * size stored in FileInfo is cast to int, so files over about 2 GiB would not fit.
     */
    private void prepareFileMessage(int mediaType, OutgoingMessage message, PushFileMetaData objectContent, ArrayList<ContactItem> sendEntities) throws PrepareFailedException {
        String path = null, mimeType = null, previewPath = null, name = null;
        switch (mediaType) {
            case MediaType.IMAGE:
                ContactItem entity = sendEntities.get(0);
                String targetPath = FilePaths.getTempImagePath(context, accountInfo.getTbId(), message, 0);
                String targetPreviewPath = FilePaths.getTempImagePreviewPath(context, accountInfo.getTbId(), message, 0);
                // Both the full image and its preview must compress; if the first fails the second
                // is skipped and preparation fails.
                boolean success = ImageSendingTask.compressImage(entity.getPhone(), targetPath);
                success = success && ImageSendingTask.compressPreview(entity.getPhone(), targetPreviewPath);
                if (!success) throw new PrepareFailedException();
                deleteTempFile(entity.getPhone());
                // Dimensions come from the preview file, read with the encryption flag, because
                // the preview is what was just written.
                Pair<Integer, Integer> imageSize = FileEncryptor.getImageSize(targetPreviewPath, FeatureFlags.fileEncryptionEnabled);
                ArrayList<PushFileMetaData.FileInfo> infos = new ArrayList<>();
                path = targetPath;
                // The MIME subtype comes from the compression format name in lower case, so a
                // format named JPEG yields "image/jpeg".
                mimeType = "image/" + ImageConstants.COMPRESS_FORMAT.name().toLowerCase();
                previewPath = targetPreviewPath;
                name = TextUtils.isEmpty(entity.getEmail()) ? "image_0.jpg" : entity.getEmail();
                infos.add(new PushFileMetaData.FileInfo(name, mimeType, path, (int) new File(path).length(), previewPath, new PushFileMetaData.FileInfo.PreviewSize(imageSize.first, imageSize.second), entity.getPreviewName(), entity.getPreviewDescription(), true));
                objectContent.setFiles(infos);
                return;
            case MediaType.VIDEO:
                entity = sendEntities.get(0);
                path = FilePaths.getTempVideoPath(context, accountInfo.getTbId(), message, 0);
                previewPath = FilePaths.getTempVideoThumbnailPath(context, accountInfo.getTbId(), message, 0);
                try {
                    // A thumbnail copy failure is only printed; the video still proceeds with a
                    // previewPath whose file may be missing.
                    FileUtil.copyFile(new File(entity.getPreviewPath()), new File(previewPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                deleteTempFile(entity.getPreviewPath());
                infos = new ArrayList<>();
                name = TextUtils.isEmpty(entity.getEmail()) ? "video_0.mp4" : entity.getEmail();
                String extension = ".mp4";
                // Example: ".mp4" with the dot removed gives "mp4", so the MIME type is
                // "video/mp4" whatever the picked file's own type was.
                mimeType = "video/" + extension.replace(".", "");
                // The size is read from the source video, because nothing is written to the temp
                // video path here.
                infos.add(new PushFileMetaData.FileInfo(name, mimeType, path, (int) new File(entity.getPhone()).length(), previewPath, null, entity.getPreviewName(), entity.getPreviewDescription(), true));
                objectContent.setFiles(infos);
                return;
            case MediaType.CONTACT:
                entity = sendEntities.get(0);
                path = FilePaths.getTempContactCardPath(context, accountInfo.getTbId(), message, 0);
                try {
                    FileUtil.copyFile(new File(entity.getPhone()), new File(path));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The copy failure itself is swallowed, so this existence check is what turns a
                // failed contact-card copy into a preparation failure.
                if (!new File(path).exists()) {
                    throw new PrepareFailedException();
                }
                deleteTempFile(entity.getPhone());
                // A contact preview is optional; without one previewPath stays null in the
                // FileInfo.
                if (!TextUtils.isEmpty(entity.getPreviewPath())) {
                    previewPath = FilePaths.getTempContactThumbnailPath(context, accountInfo.getTbId(), message, 0);
                    try {
                        FileUtil.copyFile(new File(entity.getPreviewPath()), new File(previewPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    deleteTempFile(entity.getPreviewPath());
                }
                infos = new ArrayList<>();
                name = TextUtils.isEmpty(entity.getEmail()) ? "contact_0.vcf" : entity.getEmail();
                mimeType = "text/vcard";
                infos.add(new PushFileMetaData.FileInfo(name, mimeType, path, (int) new File(path).length(), previewPath, null, entity.getPreviewName(), entity.getPreviewDescription(), true));
                objectContent.setFiles(infos);
                return;
            case MediaType.FILE:
                entity = sendEntities.get(0);
                // The extension is resolved again from MIME type and path and becomes part of the
                // temp file name. Example: extension "pdf" with no display name yields the name
                // "file_0.pdf".
                extension = FileUtil.getFileExtension(entity.getContactName(), entity.getPhone());
                if (TextUtils.isEmpty(extension)) {
                    throw new PrepareFailedException();
                }
                path = FilePaths.getTempFilePath(context, accountInfo.getTbId(), message, extension, 0);
                if (!TextUtils.isEmpty(entity.getPreviewPath())) {
                    previewPath = FilePaths.getTempFileThumbnailPath(context, accountInfo.getTbId(), message, 0);
                    PickedFileSendingTask.compressImage(entity.getPreviewPath(), previewPath);
                    deleteTempFile(entity.getPreviewPath());
                }
                infos = new ArrayList<>();
                name = TextUtils.isEmpty(entity.getEmail()) ? "file_0." + extension : entity.getEmail();
                mimeType = entity.getContactName();
                // As with video, the size is taken from the source file, and the MIME type is the
                // one supplied with the entry.
                infos.add(new PushFileMetaData.FileInfo(name, mimeType, path, (int) new File(entity.getPhone()).length(), previewPath, null, entity.getPreviewName(), entity.getPreviewDescription(), true));
                objectContent.setFiles(infos);
                return;
            default:
                return;
        }
    }

    /**
     * Deletes a path only when its last segment starts with "_teamwork_temp_". Example:
     * ".../cache/_teamwork_temp_3.jpg" is removed, while ".../DCIM/a.jpg" is kept. With no slash,
     * lastIndexOf gives -1, so the whole string is treated as the name. A null path throws.
     */
    public static void deleteTempFile(String path) {
        String name = path.substring(path.lastIndexOf("/") + 1);
        if (name.startsWith("_teamwork_temp_")) {
            FileUtil.deleteFile(new File(path));
        }
    }

    /**
     * Location messages are built off the caller's thread and go through enqueueLocationTask with
     * resend false.
     */
    public void sendLocation(final ChatKey target, final String name, final String address, final String url, final float latitude, final float longitude, final JSONObject extra) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutgoingMessage message = createMessage(target);
                boolean isGroup = target.isGroup();
                LocationMessage objContent = new LocationMessage(!isGroup ? "tb_location" : "tb_location_gp", null);
                objContent.setReply(extra);
                objContent.setName(name);
                objContent.setAddress(address);
                objContent.setUrl(url);
                objContent.setCoordinate(new LocationMessage.Coordinate(latitude, longitude));
                message.setContent(objContent);
                enqueueLocationTask(target, message, false);
            }
        }).start();
    }

    /**
     * Only content type 6 is accepted. Location messages are sent by a MessageSendingHandler, with
     * the same register, store, notify and submit order as the other enqueue methods.
     */
    private void enqueueLocationTask(ChatKey target, OutgoingMessage message, boolean resend) {
        if (message.getContentType() != 6) {
            return;
        }
        AbstractSendingTask task = new MessageSendingHandler(context, accountInfo, message, target, service, store, this, this);

        if (sendingTasks.containsKey(target)) {
            sendingTasks.get(target).put(task.getMessage().getSequence(), task);
        } else {
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = new ConcurrentHashMap<>();
            targetTasks.put(task.getMessage().getSequence(), task);
            sendingTasks.put(target, targetTasks);
        }

        message.setStatus(2);
        if (resend) {
            store.updateMessage(target, message);
            notifyListenersFailed(target, message);
            notifyConversationFailed(target, message);
        } else {
            store.insertMessage(target, message);
            notifyListenersQueued(target, message);
            notifyConversationQueued(target, message);
        }

        executor.submit(task);
    }

    /**
     * Runs on a new thread. It first builds every forwarded message, then queues them one at a
     * time with a 500 ms pause after each. Voice originals are kept only if their audio file can
     * be copied to the new message's temp path; others are dropped after a logged error.
     */
    public void forwardMessages(final ChatKey target, final ChatKey original, final ArrayList<ChatMessage.MessageKey> keys) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatMessage> originalMessages = store.findMessages(original, keys);
                ArrayList<OutgoingMessage> newMessages = new ArrayList<>();

                for (ChatMessage oriMessage : originalMessages) {
                    OutgoingMessage objMessage = createForwardMessage(target, oriMessage);

                    if (oriMessage.getContent().getType() == 2) {
                        if (prepareForwardVoice(context, accountInfo, oriMessage, objMessage)) {
                            newMessages.add(objMessage);
                        }
                    } else {
                        newMessages.add(objMessage);
                    }
                }

                for (OutgoingMessage objMessage : newMessages) {
                    // Forwarded messages go out without the reply reference the original carried.
                    if (objMessage.getContent().getReply() != null) {
                        objMessage.getContent().setReply(null);
                    }

                    switch (objMessage.getContent().getType()) {
                        case 1:
                            enqueueSendTask(target, objMessage, false);
                            break;
                        case 2:
                            enqueueAudioTask(target, objMessage, false);
                            break;
                        case 3:
                            enqueueVoiceForward(target, objMessage);
                            enqueueLocationTask(target, objMessage, false);
                            break;
                        case 6:
                            enqueueLocationTask(target, objMessage, false);
                            break;
                        default:
                            break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Like enqueueSendTask but with no content-type check and no resend branch: it always stores a
     * new row and raises queued notifications.
     */
    private void enqueueVoiceForward(ChatKey target, OutgoingMessage message) {
        AbstractSendingTask task = new TextSendingTask(context, accountInfo, message, target, service, store, this, this);

        if (sendingTasks.containsKey(target)) {
            sendingTasks.get(target).put(task.getMessage().getSequence(), task);
        } else {
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = new ConcurrentHashMap<>();
            targetTasks.put(task.getMessage().getSequence(), task);
            sendingTasks.put(target, targetTasks);
        }

        message.setStatus(2);
        store.insertMessage(target, message);
        notifyListenersQueued(target, message);
        notifyConversationQueued(target, message);

        executor.submit(task);
    }

    /**
     * Copies the original's stored voice file to the temp voice path of the new message. Returns
     * false if the source is missing or the copy did not produce a file. A copy IOException is
     * only printed, so the existence check is what detects it.
     */
    private boolean prepareForwardVoice(Context context, ConnectionProfile accountInfo, ChatMessage oriMessage, ChatMessage objMessage) {
        String fromPath = FilePaths.getVoicePath(context, accountInfo.getTbId(), oriMessage);
        File fromFile = new File(fromPath);
        if (!fromFile.exists()) {
            DebugLog.logError("ForwardMessage", "Prepare Forward Voice Fail: Voice file not exist.");
            return false;
        }

        String toPath = FilePaths.getTempVoicePath(context, accountInfo.getTbId(), objMessage);
        File toFile = new File(toPath);
        try {
            FileUtil.copyFile(fromFile, toFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!toFile.exists()) {
            DebugLog.logError("ForwardMessage", "Prepare Forward Voice Fail: Copy file not exist.");
            return false;
        }

        return true;
    }

    /**
     * Each callback ignores tokens that are not OutgoingMessage. It rebuilds the ChatKey from the
     * receiver id and the pinned flag, which createMessage set from the target's group flag, then
     * looks the task up by sequence.
     */
    private SoundRecorder.RecorderListener recorderCallback = new SoundRecorder.RecorderListener() {
        @Override
        public boolean onStartRequested(SoundRecorder recorder, Object token) {
            if (!(token instanceof OutgoingMessage)) {
                return false;
            }

            OutgoingMessage message = (OutgoingMessage) token;
            // The target key is rebuilt from the receiver id and group flag. It must match the
            // ChatKey the task was registered under for the lookup to succeed.
            ChatKey target = new ChatKey(message.getReceiverId(), message.isPinned());
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);

            if (!sendingTasks.containsKey(target)) {
                return false;
            }
            AbstractSendingTask task = targetTasks.get(message.getSequence());
            if (task != null && (task instanceof StreamingVoiceSendingTask)) {
                // Recording may start only if a streaming voice task exists for the message and
                // agrees to prepare; otherwise the recorder is told false.
                return ((StreamingVoiceSendingTask) task).prepareRecording(token);
            } else {
                return false;
            }
        }

        @Override
        public void onInitialFrame(SoundRecorder recorder, Object token, int frameDuration, short[] frames) {
            if (!(token instanceof OutgoingMessage)) {
                return;
            }

            OutgoingMessage message = (OutgoingMessage) token;
            ChatKey target = new ChatKey(message.getReceiverId(), message.isPinned());
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);

            if (!sendingTasks.containsKey(target)) {
                return;
            }

            AbstractSendingTask task = targetTasks.get(message.getSequence());
            if (task == null || !(task instanceof StreamingVoiceSendingTask)) {
                return;
            }

            StreamingVoiceSendingTask streamingTask = (StreamingVoiceSendingTask) task;
            // Only while the task's sequence counter is at 1 or below does the first frame trigger
            // a fetch at that position and an encode. nextSequence is read again for the encode
            // rather than reusing the value held in to.
            int to = streamingTask.nextSequence();

            if (to <= 1) {
                mediaManager.fetchAt(message, to, senderCallback);
                mediaManager.encodeAsync(token, frames, streamingTask.nextSequence(), senderCallback);
            }
        }

        @Override
        public void onFrameRecorded(SoundRecorder recorder, Object token, int frameDuration, short[] frames) {
            if (!(token instanceof OutgoingMessage)) {
                return;
            }

            OutgoingMessage message = (OutgoingMessage) token;
            ChatKey target = new ChatKey(message.getReceiverId(), message.isPinned());
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);

            if (sendingTasks.containsKey(target)) {
                AbstractSendingTask task = targetTasks.get(message.getSequence());
                if (task instanceof StreamingVoiceSendingTask) {
                    StreamingVoiceSendingTask streamingTask = (StreamingVoiceSendingTask) task;
                    // Each recorded frame is encoded asynchronously with the next sequence from
                    // the task, and the packets come back through senderCallback.
                    mediaManager.encodeAsync(message, frames, streamingTask.nextSequence(), senderCallback);
                }
            }
            // Progress is reported even when no streaming task is registered
            notifyProgress(frameDuration);
        }

        @Override
        public void onRecordingFinished(SoundRecorder recorder, Object token, int duration, ArrayList<short[]> frameFromLastCut) {
            if (!(token instanceof OutgoingMessage)) {
                return;
            }

            OutgoingMessage message = (OutgoingMessage) token;
            ChatKey target = new ChatKey(message.getReceiverId(), message.isPinned());
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);

            if (!sendingTasks.containsKey(target)) {
                return;
            }

            AbstractSendingTask task = targetTasks.get(message.getSequence());
            if (task == null || !(task instanceof StreamingVoiceSendingTask)) {
                return;
            }

            StreamingVoiceSendingTask streamingTask = (StreamingVoiceSendingTask) task;

            // Frames left over since the last cut are encoded in order, each with a fresh
            // sequence, before the remaining packets are fetched from the next sequence onward.
            if (frameFromLastCut != null) {
                for (short[] frame : frameFromLastCut) {
                    mediaManager.encodeAsync(token, frame, streamingTask.nextSequence(), senderCallback);
                }
            }

            mediaManager.fetchFrom(token, streamingTask.nextSequence(), senderCallback);
        }

        @Override
        public void onRecordingStopped(SoundRecorder recorder, Object token) {
            // Unlike the other callbacks, this drains all encoded packets for the token without
            // checking the token type or looking up a task.
            mediaManager.fetchAll(token, senderCallback);
        }

        @Override
        public void onStartThresholdReached(SoundRecorder recorder, Object token, int voiceDuration) {
        }

        @Override
        public void onMaxDurationReached(SoundRecorder recorder, Object token, int voiceDuration) {
            notifyRecordingStop();
        }

        @Override
        public void onPeakLevel(SoundRecorder recorder, Object token, float amplitude) {
            notifyAmplitude(amplitude);
        }


    };

    /**
     * Each ready batch is queued on the streaming task, and the task is submitted again so the new
     * packets are sent. A missing target or a non-streaming task drops the batch.
     */
    private OpusPacketizer.PacketCallback senderCallback = new OpusPacketizer.PacketCallback() {
        @Override
        public void onPacketsReady(ArrayList<SocketMessage> messages, OutgoingMessage source) {
            ChatKey target = new ChatKey(source.getReceiverId(), source.isPinned());
            ConcurrentHashMap<Integer, AbstractSendingTask> targetTasks = sendingTasks.get(target);

            if (!sendingTasks.containsKey(target)) {
                return;
            }

            AbstractSendingTask task = targetTasks.get(source.getSequence());
            if (task == null || !(task instanceof StreamingVoiceSendingTask)) {
                return;
            }

            ((StreamingVoiceSendingTask) task).enqueueAll(messages);
            executor.submit((StreamingVoiceSendingTask) task);
        }
    };

    /**
     * Media kinds picked by callers of sendFiles. They are separate from the numeric content types
     * (1 text, 2 voice, 3 file-based, 6 location) tested by the enqueue methods.
     */
    public class MediaType {
        public static final int NONE = -1;

        public static final int IMAGE = 0;
        public static final int VIDEO = 1;
        public static final int CONTACT = 2;
        public static final int FILE = 3;

    }

    public void sendMessage(final ChatKey target, final OutgoingMessage outgoingMessage,
                            boolean isNew) {
        // New messages are dispatched on a background thread. Otherwise dispatch runs on the
        // caller's thread, including the store update and task submission.
        if (isNew) {
        	new Thread(new Runnable() {
        		
        		@Override
        		public void run() {
        			dispatchMessage(target, outgoingMessage);
        		}
        	}).start();
		} else {
			dispatchMessage(target, outgoingMessage);
		}
    }

	/**
     * 重新发送
     * @param target 会话对象
     * @param message 重新发送的消息
     */
    private void dispatchMessage(ChatKey target, OutgoingMessage message)
    {
    	// Receiver type is set before routing, so every resend path stores and sends the message
    	// with receiver type 1.
    	message.setReceiverType((short) 1);
    	switch (message.getContentType()) {
        case 1:
            enqueueSendTask(target, message, true);
            break;
        case 2:
            enqueueAudioTask(target, message, true);
            break;
        case 3:
            // For file-based messages the kind is chosen from the first file's MIME type. Example:
            // "image/png" routes to IMAGE and "text/vcard" to CONTACT, while "application/pdf"
            // matches no prefix and falls to FILE. A message with no files is not resent.
            ArrayList<PushFileMetaData.FileInfo> infos = ((PushFileMetaData) message.getContent()).getFiles();
            if (infos == null || infos.size() <= 0) break;
            PushFileMetaData.FileInfo locInfo = infos.get(0);
            if (locInfo.getContentType().startsWith("image")) {
                startMediaTask(MediaType.IMAGE, target, message, true);
            } else if (locInfo.getContentType().startsWith("video")) {
                startMediaTask(MediaType.VIDEO, target, message, true);
            } else if (locInfo.getContentType().startsWith("text/vcard")) {
                startMediaTask(MediaType.CONTACT, target, message, true);
            } else {
                startMediaTask(MediaType.FILE, target, message, true);
            }
            break;
        case 6:
            enqueueLocationTask(target, message, true);
            break;
        default:
            break;
    }
    }
    
    /**
     * Allocates a new local sequence for the message key. It stores the target's group flag as the
     * pinned flag, which the recorder and packet callbacks read back to rebuild the ChatKey.
     */
    private OutgoingMessage createMessage(ChatKey target) {
        OutgoingMessage message = new OutgoingMessage();
        message.setMessageKey(ChatMessage.MessageKey.fromSequence(LocalMessageCounter.nextLocalId(context)));
        message.setLocalId(target.getId());
        message.setPinned(target.isGroup());
        message.setSenderId(accountInfo.getTbId());
        message.setReceiverId(target.getId());
        message.setTimestamp(new Date());
        return message;
    }
    
    /**
     * Same header fields as createMessage, with the original message's content object set on the
     * new message.
     */
    private OutgoingMessage createForwardMessage(ChatKey target, ChatMessage oriMessage) {
        OutgoingMessage message = new OutgoingMessage();
        message.setMessageKey(ChatMessage.MessageKey.fromSequence(LocalMessageCounter.nextLocalId(context)));
        message.setLocalId(target.getId());
        message.setPinned(target.isGroup());
        message.setSenderId(accountInfo.getTbId());
        message.setReceiverId(target.getId());
        message.setTimestamp(new Date());
        message.setContent(oriMessage.getContent());
        return message;
    }

    /**
     * Thrown by prepareFileMessage when a picked file cannot be compressed, copied or given an
     * extension. sendFilesWithExtra catches it and stops that send.
     */
    public class PrepareFailedException extends Exception {
        public PrepareFailedException() {
            super();
        }

        public PrepareFailedException(String detailMessage) {
            super(detailMessage);
        }
    }

}
