package com.allara.teamwork.ui.chat;

import unnamed.ChatMessage;
import unnamed.TextMessage;

/**
 * Unsent input of one chat: the typed text, its mentions and the message being replied to. Any
 * part may be null.
 */
public class ChatDraft {

    private final String text;
    private final TextMessage.Mention mention;
    private final ChatMessage replyMessage;

    public ChatDraft(String text, TextMessage.Mention mention, ChatMessage replyMessage) {
        this.text = text;
        this.mention = mention;
        this.replyMessage = replyMessage;
    }

    public String getText() {
        return text;
    }

    public TextMessage.Mention getMention() {
        return mention;
    }

    public ChatMessage getReplyMessage() {
        return replyMessage;
    }
}
