package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Folders of one conversation's stored data, by kind, for the storage screens (FilePaths lays
 * them out). Kinds without a folder of their own there get a sub-folder of the conversation
 * folder.
 */
public class ChatStoragePaths {
    private static final String STICKER_DIR = "Sticker";
    private static final String GIF_DIR = "GIF";

    public static String getConversationPath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getChatDir(context, account, chatId, isGroup);
    }

    public static String getTextPath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getTextDir(context, account, chatId, isGroup);
    }

    public static String getLocationPath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getLocationDir(context, account, chatId, isGroup);
    }

    public static String getImagePath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getImageDir(context, account, chatId, isGroup);
    }

    public static String getVideoPath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getVideoDir(context, account, chatId, isGroup);
    }

    public static String getOtherFilesPath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getFileDir(context, account, chatId, isGroup);
    }

    public static String getContactPath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getContactDir(context, account, chatId, isGroup);
    }

    public static String getGoodArticlePath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getBlastV2Dir(context, account, chatId, isGroup);
    }

    public static String getBadArticlePath(Context context, int account, int chatId, boolean isGroup) {
        return FilePaths.getBlastDir(context, account, chatId, isGroup);
    }

    public static String getStickerPath(Context context, int account, int chatId, boolean isGroup) {
        return getConversationPath(context, account, chatId, isGroup) + File.separator + STICKER_DIR;
    }

    public static String getGifPath(Context context, int account, int chatId, boolean isGroup) {
        return getConversationPath(context, account, chatId, isGroup) + File.separator + GIF_DIR;
    }
}
