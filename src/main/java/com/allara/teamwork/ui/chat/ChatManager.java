package com.allara.teamwork.ui.chat;

import java.util.HashMap;

/**
 * Process-wide chat state kept across chat screens: the unsent draft of each chat, per account.
 */
public class ChatManager {

    private final HashMap<String, ChatDraft> drafts = new HashMap<>();

    /**
     * The draft saved for the chat, or null when there is none.
     */
    public synchronized ChatDraft getDraft(int accountId, int chatId) {
        return drafts.get(draftKey(accountId, chatId));
    }

    private static String draftKey(int accountId, int chatId) {
        return accountId + "/" + chatId;
    }
}
