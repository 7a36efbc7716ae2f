package com.allara.teamwork.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import unnamed.DebugLog

/**
 * Receives the "<package>.action.message.timertask" alarm set by TimerTaskHandler and hands its
 * extras to RecallTaskIntentService.
 */
class TimerTaskReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        DebugLog.logInfo("TimerTaskReceiver", "[TimerTask] Alarm received: ${intent.action}")
        RecallTaskIntentService.enqueueWork(context, Intent().putExtras(intent))
    }
}
