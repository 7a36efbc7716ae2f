/*
 * Handles queued alarm work. enqueueWork schedules the Intent under job id 3, and onHandleWork
 * dispatches on the string extra keyed by SERVICE_ACTION.
 */
package com.allara.teamwork.receiver

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.allara.teamwork.app.TeamworkApplication
import com.allara.teamwork.sso.SsoHandler

import unnamed.DebugLog

class AdHocAlarmService: JobIntentService() {
    companion object {
        private val JOB_ID: Int = 3

        @get:JvmName("getServiceAction")
        val SERVICE_ACTION: String = "SERVICE_ACTION"

        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, AdHocAlarmService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        DebugLog.logInfo("AdHocReceiverService", "Alarm Received.")
        // Only ACTION_AUTHENTICATE_USER leads to work, which passes the application to
        // SsoHandler's credential authentication. A missing extra or any other value does nothing.
        when (intent.getStringExtra(SERVICE_ACTION)) {
            "ACTION_AUTHENTICATE_USER" -> {
                val app: TeamworkApplication = application as TeamworkApplication
                SsoHandler.authenticateUserCredential(app)
            }
        }
    }
}
