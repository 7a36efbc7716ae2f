/*
 * Holds at most one outgoing voice message for a single chat. start sends a voice message through
 * the group database and wraps the result; removeCurrent and archiveCurrent hand that message back
 * to the database and clear it. The three mutators are synchronized on the manager, so they change
 * current one at a time.
 */
package com.allara.teamwork.ui.chat;

import com.allara.teamwork.app.TeamworkApplication;

import org.json.JSONObject;

import unnamed.ChatKey;
import unnamed.ChatMessage;
import unnamed.OutgoingMessage;

public class AudioSessionManager
{
    private TeamworkApplication app;
    private ChatKey chatSession;

    private CurrentMessage current;

    public AudioSessionManager(TeamworkApplication app, ChatKey chatSession)
    {
        this.app = app;
        this.chatSession = chatSession;
    }

    public CurrentMessage getCurrent()
    {
        return current;
    }

    public synchronized void start(JSONObject messageData)
    {
        // A second start while a message is held is ignored, so no second voice send is created
        // until the held one is cleared.
        if (current == null) {
            OutgoingMessage msg = app.getGroupDb().sendVoice(chatSession, messageData);

            current = new CurrentMessage(msg);
        }
    }

    public synchronized void removeCurrent()
    {
        if (current != null) {
            // The held OutgoingMessage is cast to ChatMessage for the database call. Clearing
            // current afterwards lets the next start proceed.
            app.getGroupDb().cancelSendTask(chatSession, (ChatMessage) current.getMessage());

            current = null;
        }
    }

    public synchronized void archiveCurrent()
    {
        if (current != null) {
            app.getGroupDb().onVoiceRecordCancelled(chatSession, (ChatMessage) current.getMessage());

            current = null;
        }
    }

    /**
     * 当前消息
     */
    public class CurrentMessage
    {
        private OutgoingMessage message;

        /**
         * Starts at 0. This class only stores it for callers.
         */
        private int position;

        public CurrentMessage(OutgoingMessage message)
        {
            this.message = message;
            this.position = 0;
        }

        public OutgoingMessage getMessage()
        {
            return message;
        }

        public void setMessage(OutgoingMessage message)
        {
            this.message = message;
        }

        public int getPosition()
        {
            return position;
        }

        public void setPosition(int position)
        {
            this.position = position;
        }
    }
}
