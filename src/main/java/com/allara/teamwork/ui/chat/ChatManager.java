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

    /**
     * Keeps the chat's draft for when the chat is opened again; a null draft removes it.
     */
    public synchronized void saveDraft(int accountId, int chatId, ChatDraft draft) {
        if (draft == null) {
            drafts.remove(draftKey(accountId, chatId));
        } else {
            drafts.put(draftKey(accountId, chatId), draft);
        }
    }

    private static String draftKey(int accountId, int chatId) {
        return accountId + "/" + chatId;
    }
}
