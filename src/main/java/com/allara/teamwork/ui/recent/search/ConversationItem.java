/*
 * Holds a conversation peer and its latest message for a search row under a given name. Filter
 * matching always answers false and both tag calls do nothing, so filtering and tagging never
 * touch this row's data.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.Conversation;
import unnamed.ChatMessage;

public class ConversationItem extends NamedSearchItem {

    private Conversation peer;
    private ChatMessage lastMessage;

    public ConversationItem(String name, Conversation peer, ChatMessage lastMessage) {
        super(name);
        this.peer = peer;
        this.lastMessage = lastMessage;
    }

    public Conversation getPeer() {
        return peer;
    }

    public ChatMessage getLastMessage() {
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
