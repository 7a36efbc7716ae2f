package com.allara.teamwork.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import unnamed.DebugLog

/**
 * Fires one-off alarms and hands them to AdHocAlarmService, which routes on the
 * AdHocAlarmService.SERVICE_ACTION extra.
 */
class AdHocAlarmReceiver: BroadcastReceiver() {
    companion object {
        /**
         * Sets a wake-up alarm at triggerAtMillis (epoch time). The same requestCode and action
         * replace an alarm set earlier; the extras are delivered with the alarm.
         */
        fun scheduleAlarm(context: Context, requestCode: Int, action: String, extras: Bundle?, triggerAtMillis: Long) {
            val intent = Intent(context, AdHocAlarmReceiver::class.java)
            intent.action = action
            if (extras != null) {
                intent.putExtras(extras)
            }
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = flags or PendingIntent.FLAG_IMMUTABLE
            }
            val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            DebugLog.logInfo("AdHocAlarmReceiver", "Alarm scheduled: $action/$requestCode at $triggerAtMillis")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        DebugLog.logInfo("AdHocAlarmReceiver", "Alarm fired: ${intent.action}")
        AdHocAlarmService.enqueueWork(context, Intent().putExtras(intent))
    }
}
