/*
 * Builds absolute paths for chat attachments on the device and creates each missing folder on the
 * way. Folders nest as root, package name, account, chat, and then one folder per attachment kind.
 * Every directory method first calls the method for its parent, so the parent exists before
 * File.mkdir, which makes only one level, runs on the child. Each per-kind folder also gets an
 * empty .nomedia file. File names come from the message id when the message status is 1 and from
 * its sequence number in any other status, so the same message resolves to a different file name
 * before and after it reaches status 1.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class FilePaths {
    /**
     * Name of the top folder. getRootDir places it either under external storage or under the
     * app's internal files directory.
     */
    public static final String ROOT_DIR_NAME = "Teamwork3.0";
    /**
     * Format for the account folder: account 7 gives Account_7.
     */
    public static final String ACCOUNT_DIR_FORMAT = "Account_%s";
    /**
     * Folder names for the attachment kinds. Each is created under the chat folder by its own
     * get...Dir method, which also adds a .nomedia marker.
     */
    public static final String TEXT_DIR = "Text";
    public static final String VOICE_DIR = "Voice";
    public static final String IMAGE_DIR = "Image";
    public static final String VIDEO_DIR = "Video";
    public static final String FILE_DIR = "File";
    public static final String LOCATION_DIR = "Location";
    public static final String BLAST_DIR = "Blast";
    public static final String BLAST_V2_DIR = "BlastV2";
    public static final String CONTACT_DIR = "Contact";
    public static final String REPLY_DIR = "Reply";
    public static final String TEMP_PREFIX = "_teamwork_temp_";
    /**
     * The Temp folder sits directly under the package folder, so all accounts and chats share it.
     */
    public static final String TEMP_DIR = "Temp";

    public static String getRootDir(Context context) {
        // External storage is used when StorageUtil.isMediaReadable() returns true. If that answer
        // changes between calls, the root and every path built on it change with it.
        if (StorageUtil.isMediaReadable()) {
            String rootDir = StorageUtil.getExternalDirectory() + File.separator + ROOT_DIR_NAME;
            File file = new File(rootDir);
            if (!file.exists()) {
                // The result of mkdir is not checked, so the path is returned whether or not the
                // folder could be made.
                file.mkdir();
            }

            return rootDir;
        }

        // Internal fallback with the same folder name, so the layout below the root is the same
        // whichever base is chosen.
        String rootDir = context.getFilesDir().getAbsolutePath() + File.separator + ROOT_DIR_NAME;
        File file = new File(rootDir);
        if (!file.exists()) {
            file.mkdir();
        }

        return rootDir;
    }

    public static String getPackageDir(Context context) {
        // Adds the app's package name as a second level under the root.
        String packageDir = getRootDir(context) + File.separator + context.getPackageName();
        File file = new File(packageDir);
        if (!file.exists()) {
            file.mkdir();
        }

        return packageDir;
    }

    public static String getAccountDir(Context context, int account) {
        // Integer.toString writes the account in plain decimal: account 12 gives .../Account_12,
        // and a negative id keeps its minus sign.
        String accountDir = getPackageDir(context) + File.separator + String.format(ACCOUNT_DIR_FORMAT, Integer.toString(account));
        File file = new File(accountDir);
        if (!file.exists()) {
            file.mkdir();
        }

        return accountDir;
    }

    /**
     * Each call walks and checks every level again from the root, so one path lookup costs several
     * exists checks and possibly several mkdir calls.
     */
    public static String getChatDir(Context context, int account, int chatId, boolean chatRoom) {
        // The chat folder name comes from ChatKey.formatKeyFor, so a single chat and a group
        // room with the same id get separate folders.
        String chatDir = getAccountDir(context, account) + File.separator + ChatKey.formatKeyFor(chatId, chatRoom);
        File file = new File(chatDir);
        if (!file.exists()) {
            file.mkdir();
        }

        return chatDir;
    }

    /**
     * Same pattern as every per-kind folder below: build the path under the chat folder, create it
     * if missing, then make sure a .nomedia marker is present.
     */
    public static String getTextDir(Context context, int account, int chatId, boolean chatRoom) {
        String textDir = getChatDir(context, account, chatId, chatRoom) + File.separator + TEXT_DIR;
        File file = new File(textDir);
        if (!file.exists()) {
            file.mkdir();
        }

        // createNewFile returns false without error when the marker already exists, so an existing
        // marker stays as it is. Any exception is printed and swallowed, and the folder path is
        // still returned.
        try {
            File noMedia = new File(textDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return textDir;
    }

    /**
     * Status 1 picks the name keyed by message id. Any other status, including 0, picks the name
     * keyed by sequence number.
     */
    public static String getPreviewImagePath(Context context, int account, ChatMessage message) {
        if (message.getStatus() == 1) {
            return getFinalPreviewImagePath(context, account, message);

        } else {
            return getTempPreviewImagePath(context, account, message);
        }
    }

    /**
     * getMessageId() must be non-null, because toString is called on it; the same holds for every
     * final path. Message id X gives <textDir>/X_preview.jpg. As in every message path here, the
     * chat folder comes from getLocalId() as chat id and isPinned() as the room flag.
     */
    public static String getFinalPreviewImagePath(Context context, int account, ChatMessage message) {
        return getTextDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview.jpg";
    }

    /**
     * Sequence 7 gives <textDir>/7_preview.jpg. There is no temp marker in the name, so the two
     * forms differ only in which value they use.
     */
    public static String getTempPreviewImagePath(Context context, int account, ChatMessage message) {
        return getTextDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_preview.jpg";
    }

    public static String getVoiceDir(Context context, int account, int chatId, boolean chatRoom) {
        String voiceDir = getChatDir(context, account, chatId, chatRoom) + File.separator + VOICE_DIR;
        File file = new File(voiceDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(voiceDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return voiceDir;
    }

    /**
     * Same status split as getPreviewImagePath.
     */
    public static String getVoicePath(Context context, int account, ChatMessage message) {
        if (message.getStatus() == 1) {
            return getFinalVoicePath(context, account, message);

        } else {
            return getTempVoicePath(context, account, message);
        }
    }

    /**
     * VoiceMessageReceiver writes received audio straight to this id-keyed path. The temp form
     * adds _temp before .opus: sequence 7 gives 7_temp.opus.
     */
    public static String getFinalVoicePath(Context context, int account, ChatMessage message) {
        return getVoiceDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + ".opus";
    }

    public static String getTempVoicePath(Context context, int account, ChatMessage message) {
        return getVoiceDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp.opus";
    }

    public static String getImageDir(Context context, int account, int chatId, boolean chatRoom) {
        String imageDir = getChatDir(context, account, chatId, chatRoom) + File.separator + IMAGE_DIR;
        File file = new File(imageDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(imageDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageDir;
    }

    /**
     * index tells apart several images in one message. Both branches put it last, just before the
     * extension.
     */
    public static String getImagePath(Context context, int account, ChatMessage message, int index) {
        if (message.getStatus() == 1) {
            return getFinalImagePath(context, account, message, index);

        } else {
            return getTempImagePath(context, account, message, index);
        }
    }

    /**
     * The preview follows the same status split as the image, so an image and its preview always
     * use the same key for a given status.
     */
    public static String getImagePreviewPath(Context context, int account, ChatMessage message, int index) {
        if (message.getStatus() == 1) {
            return getFinalImagePreviewPath(context, account, message, index);

        } else {
            return getTempImagePreviewPath(context, account, message, index);
        }
    }

    /**
     * Message id X with index 2 gives X_2.jpg. The matching temp name for sequence 7 is
     * 7_temp_2.jpg.
     */
    public static String getFinalImagePath(Context context, int account, ChatMessage message, int index) {
        return getImageDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_" + index + ".jpg";
    }

    public static String getTempImagePath(Context context, int account, ChatMessage message, int index) {
        return getImageDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp_" + index + ".jpg";
    }

    /**
     * Previews share the image folder and differ only by the _preview_ infix: X_preview_2.jpg sits
     * next to X_2.jpg.
     */
    public static String getFinalImagePreviewPath(Context context, int account, ChatMessage message, int index) {
        return getImageDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview_" + index + ".jpg";
    }

    public static String getTempImagePreviewPath(Context context, int account, ChatMessage message, int index) {
        return getImageDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp_preview_" + index + ".jpg";
    }

    public static String getVideoDir(Context context, int account, int chatId, boolean chatRoom) {
        String videoDir = getChatDir(context, account, chatId, chatRoom) + File.separator + VIDEO_DIR;
        File file = new File(videoDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(videoDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoDir;
    }

    public static String getVideoPath(Context context, int account, ChatMessage message, int index) {
        if (message.getStatus() == 1) {
            return getFinalVideoPath(context, account, message, index);

        } else {
            return getTempVideoPath(context, account, message, index);
        }
    }

    /**
     * Thumbnails follow the same status split as the video, so both files use the same key.
     */
    public static String getVideoThumbnailPath(Context context, int account, ChatMessage message, int index) {
        if (message.getStatus() == 1) {
            return getFinalVideoThumbnailPath(context, account, message, index);

        } else {
            return getTempVideoThumbnailPath(context, account, message, index);
        }
    }

    /**
     * Videos and their thumbnails share one folder. Final names are X_2.mp4 and X_preview_2.jpg;
     * temp names are 7_temp_2.mp4 and 7_temp_preview_2.jpg.
     */
    public static String getFinalVideoPath(Context context, int account, ChatMessage message, int index) {
        return getVideoDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_" + index + ".mp4";
    }

    public static String getTempVideoPath(Context context, int account, ChatMessage message, int index) {
        return getVideoDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp_" + index + ".mp4";
    }

    public static String getFinalVideoThumbnailPath(Context context, int account, ChatMessage message, int index) {
        return getVideoDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview_" + index + ".jpg";
    }

    public static String getTempVideoThumbnailPath(Context context, int account, ChatMessage message, int index) {
        return getVideoDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp_preview_" + index + ".jpg";
    }

    public static String getFileDir(Context context, int account, int chatId, boolean chatRoom) {
        String fileDir = getChatDir(context, account, chatId, chatRoom) + File.separator + FILE_DIR;
        File file = new File(fileDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(fileDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileDir;
    }

    /**
     * ext is appended after a dot exactly as given, so an ext that already starts with a dot gives
     * two dots. For example, ext pdf with index 0 gives X_0.pdf.
     */
    public static String getFilePath(Context context, int account, ChatMessage message, String ext, int index) {
        if (message.getStatus() == 1) {
            return getFinalFilePath(context, account, message, ext, index);

        } else {
            return getTempFilePath(context, account, message, ext, index);
        }
    }

    /**
     * The file thumbnail is always a .jpg, whatever the ext of the file it belongs to.
     */
    public static String getFileThumbnailPath(Context context, int account, ChatMessage message, int index) {
        if (message.getStatus() == 1) {
            return getFinalFileThumbnailPath(context, account, message, index);

        } else {
            return getTempFileThumbnailPath(context, account, message, index);
        }
    }

    public static String getFinalFilePath(Context context, int account, ChatMessage message, String ext, int index) {
        return getFileDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_" + index + "." + ext;
    }

    /**
     * Sequence 7, index 0 and ext pdf give 7_temp_0.pdf.
     */
    public static String getTempFilePath(Context context, int account, ChatMessage message, String ext, int index) {
        return getFileDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp_" + index + "." + ext;
    }

    public static String getFinalFileThumbnailPath(Context context, int account, ChatMessage message, int index) {
        return getFileDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview_" + index + ".jpg";
    }

    public static String getTempFileThumbnailPath(Context context, int account, ChatMessage message, int index) {
        return getFileDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp_preview_" + index + ".jpg";
    }

    public static String getLocationDir(Context context, int account, int chatId, boolean chatRoom) {
        String locationDir = getChatDir(context, account, chatId, chatRoom) + File.separator + LOCATION_DIR;
        File file = new File(locationDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(locationDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationDir;
    }

    /**
     * Same status split. The temp name uses the sequence with no _temp marker, like the text
     * preview.
     */
    public static String getLocationPreviewPath(Context context, int account, ChatMessage message) {
        if (message.getStatus() == 1) {
            return getFinalLocationPreviewPath(context, account, message);

        } else {
            return getTempLocationPreviewPath(context, account, message);
        }
    }

    public static String getFinalLocationPreviewPath(Context context, int account, ChatMessage message) {
        return getLocationDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview.jpg";
    }

    /**
     * Sequence 7 gives 7_preview.jpg in the Location folder. That name matches the temp text
     * preview but sits in a different folder.
     */
    public static String getTempLocationPreviewPath(Context context, int account, ChatMessage message) {
        return getLocationDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_preview.jpg";
    }

    public static String getBlastDir(Context context, int account, int chatId, boolean chatRoom) {
        String blastDir = getChatDir(context, account, chatId, chatRoom) + File.separator + BLAST_DIR;
        File file = new File(blastDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(blastDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return blastDir;
    }

    /**
     * Same status split as the other previews.
     */
    public static String getBlastPreviewPath(Context context, int account, ChatMessage message) {
        if (message.getStatus() == 1) {
            return getFinalBlastPreviewPath(context, account, message);

        } else {
            return getTempBlastPreviewPath(context, account, message);
        }
    }

    public static String getFinalBlastPreviewPath(Context context, int account, ChatMessage message) {
        return getBlastDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview.jpg";
    }

    public static String getTempBlastPreviewPath(Context context, int account, ChatMessage message) {
        return getBlastDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_preview.jpg";
    }

    /**
     * No status split and no index: the name always uses the message id, so a message has at most
     * one such file per ext.
     */
    public static String getBlastAttachmentPath(Context context, int account, ChatMessage message, String ext) {
        return getBlastDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_attachment." + ext;
    }

    /**
     * A separate folder from Blast, with the same creation and .nomedia steps.
     */
    public static String getBlastV2Dir(Context context, int account, int chatId, boolean chatRoom) {
        String blastV2Dir = getChatDir(context, account, chatId, chatRoom) + File.separator + BLAST_V2_DIR;
        File file = new File(blastV2Dir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(blastV2Dir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return blastV2Dir;
    }

    /**
     * There is no temp form: the name always comes from the message id, with no status check.
     */
    public static String getBlastV2PreviewPath(Context context, int account, ChatMessage message) {
        return getBlastV2Dir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview.jpg";
    }

    /**
     * index separates several attachments, for example X_attachment_1.png.
     */
    public static String getBlastV2AttachmentPath(Context context, int account, ChatMessage message, String ext, int index) {
        return getBlastV2Dir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_attachment_" + index + "." + ext;
    }

    public static String getContactDir(Context context, int account, int chatId, boolean chatRoom) {
        String contactDir = getChatDir(context, account, chatId, chatRoom) + File.separator + CONTACT_DIR;
        File file = new File(contactDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(contactDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return contactDir;
    }

    /**
     * Same status split for the vCard file.
     */
    public static String getContactCardPath(Context context, int account, ChatMessage message, int index) {
        if (message.getStatus() == 1) {
            return getFinalContactCardPath(context, account, message, index);

        } else {
            return getTempContactCardPath(context, account, message, index);
        }
    }

    public static String getContactThumbnailPath(Context context, int account, ChatMessage message, int index) {
        if (message.getStatus() == 1) {
            return getFinalContactThumbnailPath(context, account, message, index);

        } else {
            return getTempContactThumbnailPath(context, account, message, index);
        }
    }

    public static String getFinalContactCardPath(Context context, int account, ChatMessage message, int index) {
        return getContactDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_" + index + ".vcf";
    }

    /**
     * The temp card name has no _temp marker: sequence 7 with index 0 gives 7_0.vcf, while the
     * temp thumbnail is 7_temp_preview_0.jpg.
     */
    public static String getTempContactCardPath(Context context, int account, ChatMessage message, int index) {
        return getContactDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_" + index + ".vcf";
    }

    public static String getFinalContactThumbnailPath(Context context, int account, ChatMessage message, int index) {
        return getContactDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_preview_" + index + ".jpg";
    }

    public static String getTempContactThumbnailPath(Context context, int account, ChatMessage message, int index) {
        return getContactDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_temp_preview_" + index + ".jpg";
    }

    /**
     * Per-chat folder for reply images, built and marked like the others.
     */
    public static String getReplyDir(Context context, int account, int chatId, boolean chatRoom) {
        String replyDir = getChatDir(context, account, chatId, chatRoom) + File.separator + REPLY_DIR;
        File file = new File(replyDir);
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File noMedia = new File(replyDir, ".nomedia");
            noMedia.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return replyDir;
    }

    public static String getReplyImagePath(Context context, int account, ChatMessage message) {
        if (message.getStatus() == 1) {
            return getFinalReplyImagePath(context, account, message);

        } else {
            return getTempReplyImagePath(context, account, message);
        }
    }

    public static String getFinalReplyImagePath(Context context, int account, ChatMessage message) {
        return getReplyDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getMessageId().toString() + "_reply.jpg";
    }

    /**
     * Sequence 7 gives 7_reply.jpg, and message id X gives X_reply.jpg on the final side.
     */
    public static String getTempReplyImagePath(Context context, int account, ChatMessage message) {
        return getReplyDir(context, account, message.getLocalId(), message.isPinned()) + File.separator + message.getSequence() + "_reply.jpg";
    }

    /**
     * Not tied to an account or chat, and it gets no .nomedia marker, unlike the per-kind folders.
     */
    public static String getTempDir(Context context) {
        String tempDir = getPackageDir(context) + File.separator + TEMP_DIR;
        File file = new File(tempDir);
        if (!file.exists()) {
            file.mkdir();
        }

        return tempDir;
    }

    /**
     * A new path in the temp folder, for a decrypted copy of a file about to be uploaded. The
     * current time and a random UUID make it differ from every other copy, also within one send.
     */
    public static String newTempFilePath(Context context) {
        // Gives a name such as <tempDir>/<millis>_<uuid>.temp.
        return getTempDir(context) + File.separator + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".temp";
    }
}
