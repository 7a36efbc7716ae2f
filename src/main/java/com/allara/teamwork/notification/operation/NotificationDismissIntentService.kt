/*
 * Clears notifications in the background through JobIntentService after a dismiss. enqueueWork
 * queues the Intent under job id 5, and onHandleWork reads the task and chat session ids from its
 * extras. It then passes them to the application's notification helper.
 */
package com.allara.teamwork.notification.operation

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.allara.teamwork.app.TeamworkApplication

import unnamed.DebugLog

class NotificationDismissIntentService: JobIntentService() {

    companion object {
        private val JOB_ID: Int = 5

        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, NotificationDismissIntentService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        try {
            // Missing int extras fall back to -1 and the group flag to false. The notification id
            // itself is only logged and never passed to deleteNotifications.
            val notificationId = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1)
            val notificationTaskbleId = intent.getIntExtra("EXTRA_NOTIFICATION_TBID", -1)
            val notificationChatSessionId = intent.getIntExtra("EXTRA_NOTIFICATION_CHATSESSION_ID", -1)
            val notificationChatSessionIsGroup = intent.getBooleanExtra("EXTRA_NOTIFICATION_CHATSESSION_IS_GROUP", false)

            DebugLog.logInfo("NotificationDismissIntentService", "Notification Dismiss: $notificationId/$notificationTaskbleId/$notificationChatSessionId/$notificationChatSessionIsGroup")
            val app: TeamworkApplication = application as TeamworkApplication
            app.getNotificationHelper().deleteNotifications(notificationTaskbleId, notificationChatSessionId, notificationChatSessionIsGroup)
        } catch (ex: Exception) {
            // Any exception, including a failed cast of application, is printed and swallowed, so
            // the job still completes.
            ex.printStackTrace()
        }
    }
}
