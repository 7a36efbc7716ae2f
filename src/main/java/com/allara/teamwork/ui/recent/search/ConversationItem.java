package com.allara.teamwork.ui.recent.search;

import unnamed.Conversation;
import unnamed.Message3;

/**
 * Conversation result row. It never matches a filter, and tag changes are ignored. The last
 * message may be null, in which case the row shows no preview.
 */
public class ConversationItem extends NamedSearchItem {

    private Conversation peer;
    private Message3 lastMessage;

    public ConversationItem(String name, Conversation peer, Message3 lastMessage) {
        super(name);
        this.peer = peer;
        this.lastMessage = lastMessage;
    }

    public Conversation getPeer() {
        return peer;
    }

    public Message3 getLastMessage() {
        return lastMessage;
    }

    @Override
    public boolean matchesFilter(String filter) {
        return false;
    }

    @Override
    public void addTag(String tag) {
    }

    @Override
    public void removeTag(String tag) {
    }
}
