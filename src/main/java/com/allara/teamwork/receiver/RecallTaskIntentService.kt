/*
 * Carries out a scheduled recall of a chat message once its timer fires. The Intent extras name
 * the session that scheduled the task, the target chat and the message, and the work is handed to
 * the application's file sync before the session is synced. The task is dropped unless a current
 * session is stored with the same tbId, so a timer set under one session does nothing under
 * another.
 */
package com.allara.teamwork.receiver

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.allara.teamwork.app.TeamworkApplication

import java.math.BigInteger

import unnamed.ChatKey
import unnamed.DebugLog
import unnamed.ChatMessage
import unnamed.SessionStore

class RecallTaskIntentService: JobIntentService() {

    companion object {
        private val JOB_ID: Int = 2

        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, RecallTaskIntentService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val currentSessionTbId = intent.getIntExtra("EXTRA_SESSION_ID", -1)
        val targetSessionTbId = intent.getIntExtra("EXTRA_CHATSESSION_TBID", -1)
        val targetSessionIsGroup = intent.getBooleanExtra("EXTRA_CHATSESSION_ISGROUP", false)
        val messageIdString = intent.getStringExtra("EXTRA_MESSAGE_ID")
        // A missing or empty id gives a null server id, leaving only the local id (default 0) in
        // the message key. A non-numeric string makes BigInteger throw.
        val messageId = if (messageIdString.isNullOrEmpty()) null else BigInteger(messageIdString)
        val localMessageId = intent.getIntExtra("EXTRA_LOCAL_MESSAGE_ID", 0)
        val action = intent.getStringExtra("EXTRA_ACTION")

        DebugLog.logInfo("RecallTaskIntentService", "[TimerTask] Handle timer task:\n$currentSessionTbId/$targetSessionTbId/$targetSessionIsGroup/$messageIdString/$localMessageId/$action")

        val currentSession = SessionStore.getCurrentSessionInfo(applicationContext)
        if (currentSession == null || currentSession.tbId != currentSessionTbId) {
            DebugLog.logInfo("RecallTaskIntentService", "[TimerTask] Scheduled timer task abort: current session not valid")
            return
        }

        if (action.isNullOrEmpty()) {
            DebugLog.logInfo("RecallTaskIntentService", "[TimerTask] Scheduled timer task abort: action not valid")
            return
        } else {
            val app: TeamworkApplication = application as TeamworkApplication
            val targetSession = ChatKey(targetSessionTbId, targetSessionIsGroup)
            val messageKey = ChatMessage.MessageKey(messageId, localMessageId)

            // Only "delete" submits a recall; any other non-empty action still reaches the session
            // sync below.
            when (action) {
                "delete" -> app.getFileSync().submitRecallTask(targetSession, messageKey, action)
            }

            com.allara.teamwork.app.SessionSync.sync(app, currentSession)
        }
    }
}
