/*
 * Builds the Android notification channels for three categories (message, group and system) from
 * channel settings that SessionStore keeps, and converts between the app's importance codes (0
 * default, 1 high, 2 low, 3 min) and the platform's importance and priority constants. On API 26
 * and above, createTeamworkNotificationChannel reads each stored TBNotificationChannel and passes
 * it with a localized display name to createChannel. Below API 26, the channel methods only log
 * and never touch NotificationManager. The default channels use an id made of the base name plus
 * the version suffix " 0", the app's primary color and a bundled ringtone. deleteChannel expects
 * the same stored id that createChannel registered.
 */
package com.allara.teamwork.ui.setting.notification

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat.PRIORITY_DEFAULT
import androidx.core.app.NotificationCompat.PRIORITY_HIGH
import androidx.core.app.NotificationCompat.PRIORITY_LOW
import androidx.core.app.NotificationCompat.PRIORITY_MIN
import androidx.core.content.ContextCompat
import com.allara.teamwork.R
import com.allara.teamwork.app.TeamworkApplication
import unnamed.DebugLog
import unnamed.DeviceUtil
import unnamed.SessionStore

/**
 * The annotation only silences lint, so each method still checks the runtime SDK level before it
 * calls a channel API.
 */
@TargetApi(Build.VERSION_CODES.O)
object TBNotificationChannelHelper {
    private const val TAG = "TBNotificationChannelHelper"

    // 消息频道 ID
    private const val TEAMWORK_MESSAGE_CHANNEL = "Teamwork Message Channel"

    // 群频道 ID
    private const val TEAMWORK_GROUP_CHANNEL = "Teamwork Group Channel"

    // 系统频道 ID
    private const val TEAMWORK_SYSTEM_CHANNEL = "Teamwork System Channel"

    fun createTeamworkNotificationChannel(application: TeamworkApplication) {
        // Channels exist only from API 26, so older devices skip creation and notify through
        // NotificationCompat priorities instead.
        if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.O) {
            DebugLog.logInfo(TAG, "Android API Level < 8.0, does not support Notification Channel")
        } else {
            val context = application.applicationContext
            createTBNotificationChannels(context)
        }
    }

    /**
     * 读取 TBNotificationChannel 并创建该 TBNotificationChannel 对应的 Android 系统原生 NotificationChannel
     */
    private fun createTBNotificationChannels(context: Context) {
        val messageChannel = SessionStore.getNotificationMessageChannel(context)
        val groupChannel = SessionStore.getNotificationGroupChannel(context)
        val systemChannel = SessionStore.getNotificationSystemChannel(context)

        val messageChannelName = context.getString(R.string.notification_channel_message_name)
        val groupChannelName = context.getString(R.string.notification_channel_group_name)
        val systemChannelName = context.getString(R.string.notification_channel_system_name)

        createChannel(context, messageChannel, messageChannelName)
        createChannel(context, groupChannel, groupChannelName)
        createChannel(context, systemChannel, systemChannelName)
    }

    /**
     * 创建 Android 系统原生 NotificationChannel
     */
    fun createChannel(context: Context, tbChannel: TBNotificationChannel, channelDisplayName: String) {
        if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.O) {
            DebugLog.logInfo(TAG, "create channel fails, Android API Level < 8.0")
        } else {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The stored id already holds the version, e.g. "Teamwork Message Channel 1"; bumping
            // the version yields a new system channel, since an existing channel's settings cannot
            // be changed by recreating it.
            val systemChannelId = tbChannel.id
            // Importance is translated from the app code, e.g. tbChannel.importance 2 becomes
            // IMPORTANCE_LOW.
            val notificationChannel = NotificationChannel(systemChannelId,
                                                          channelDisplayName,
                                                          getSystemImportanceLevel(tbChannel.importance))
            notificationChannel.run {
                // Only vibrateMode 1 turns vibration off, and every other value leaves it on.
                enableVibration(tbChannel.vibrateMode != 1)
                enableLights(true)
            }
            // A null or empty sound makes the channel silent. Otherwise the stored string is
            // parsed as a URI and passed with null audio attributes.
            if (!tbChannel.sound.isNullOrEmpty()) {
                notificationChannel.setSound(Uri.parse(tbChannel.sound), null)
            } else {
                notificationChannel.setSound(null, null)
            }
            // If a channel with this id already exists, the platform updates only its name and
            // keeps the user's other settings. This is why a changed setting needs a new versioned
            // id.
            notificationManager.createNotificationChannel(notificationChannel)
            DebugLog.logInfo(TAG, "created channelId: $systemChannelId")
        }
    }

    /**
     * 删除 Android 系统原生 NotificationChannel
     */
    fun deleteChannel(context: Context, oldChannelId: String) {
        if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.O) {
            DebugLog.logInfo(TAG, "delete channel fails, Android API Level < 8.0")
        } else {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Callers pass the stored id, which is also the system channel id.
            notificationManager.deleteNotificationChannel(oldChannelId)
            DebugLog.logInfo(TAG, "deleted channelId: $oldChannelId")
        }
    }

    /**
     * Maps an app code to a channel importance, e.g. 1 gives IMPORTANCE_HIGH. The codes 0 and any
     * unknown value give IMPORTANCE_DEFAULT, and so does every code below API 26.
     */
    fun getSystemImportanceLevel(importanceLevel: Int) : Int {
        return if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.O) {
            NotificationManager.IMPORTANCE_DEFAULT
        } else {
            when (importanceLevel) {
                1 -> NotificationManager.IMPORTANCE_HIGH
                2 -> NotificationManager.IMPORTANCE_LOW
                3 -> NotificationManager.IMPORTANCE_MIN
                else -> NotificationManager.IMPORTANCE_DEFAULT
            }
        }
    }

    /**
     * Does the inverse of getSystemImportanceLevel, e.g. IMPORTANCE_MIN gives 3.
     * IMPORTANCE_DEFAULT, IMPORTANCE_NONE and any other value collapse to 0, so only the codes 0
     * to 3 survive a round trip.
     */
    fun getTBImportanceLevel(importanceLevel: Int) : Int  {
        return if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.O) {
            // Default
            0
        } else {
            when (importanceLevel) {
                NotificationManager.IMPORTANCE_HIGH -> 1
                NotificationManager.IMPORTANCE_LOW -> 2
                NotificationManager.IMPORTANCE_MIN -> 3
                else -> 0
            }
        }
    }

    /**
     * Priority matters only before API 26, where it maps the same codes, e.g. 1 gives
     * PRIORITY_HIGH. From API 26, channel importance governs, so this always returns
     * PRIORITY_DEFAULT.
     */
    fun getSystemPriorityLevel(importanceLevel: Int) : Int {
        return if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.O) {
            when (importanceLevel) {
                1 -> PRIORITY_HIGH
                2 -> PRIORITY_LOW
                3 -> PRIORITY_MIN
                else -> PRIORITY_DEFAULT
            }
        } else {
            PRIORITY_DEFAULT
        }
    }

    /**
     * The id interpolates the literal 0, which gives "Teamwork Message Channel 0" as version 0.
     * The sound is an android.resource URI that points at the raw ringtone in this package.
     */
    fun getDefaultMessageChannel(context: Context) = TBNotificationChannel(
            "$TEAMWORK_MESSAGE_CHANNEL ${0}",
            TEAMWORK_MESSAGE_CHANNEL,
            0,
            1,
            0,
            ContextCompat.getColor(context, R.color.colorPrimary),
            Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.teamwork_ring}").toString()
    )

    fun getDefaultGroupChannel(context: Context) = TBNotificationChannel(
            "$TEAMWORK_GROUP_CHANNEL ${0}",
            TEAMWORK_GROUP_CHANNEL,
            0,
            1,
            0,
            ContextCompat.getColor(context, R.color.colorPrimary),
            Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.teamwork_ring}").toString()
    )

    fun getDefaultSystemChannel(context: Context) = TBNotificationChannel(
            "$TEAMWORK_SYSTEM_CHANNEL ${0}",
            TEAMWORK_SYSTEM_CHANNEL,
            0,
            1,
            0,
            ContextCompat.getColor(context, R.color.colorPrimary),
            Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.teamwork_ring}").toString()
    )
}
