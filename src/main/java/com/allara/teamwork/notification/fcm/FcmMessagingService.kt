/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, and turns each data payload into
 * Android notifications for one of the signed-in accounts. onMessageReceived reads the tbId field
 * to pick an account from SessionStore. It then parses eventType as a JSON array of event names
 * and handles each name in order. A payload with no usable event list falls back to a chat or
 * system notification, chosen by senderId. Each branch puts a DeepLinkHandler URL into a
 * MainActivity intent, wraps it in a PendingIntent through TaskStackBuilder and passes it to
 * NotificationFactory, directly or through one of the private handlers. When the pushed account is
 * the current session, a LocalBroadcastManager broadcast is also sent within the app's process.
 */
package com.allara.teamwork.notification.fcm

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.allara.teamwork.app.TeamworkApplication
import com.allara.teamwork.notification.ChatMessageNotification
import com.allara.teamwork.notification.NotificationFactory
import com.allara.teamwork.notification.NotificationMessageFormatter
import com.allara.teamwork.ui.MainActivity
import java.math.BigInteger
import java.net.URLEncoder
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.telegram.messenger.R
import unnamed.ConnectionProfile
import unnamed.DebugLog
import unnamed.DeepLinkHandler
import unnamed.DeviceUtil
import unnamed.IntentHelper
import unnamed.RemoteRecord
import unnamed.SessionStore
import unnamed.UserSessionHolder

/**
 * Holds no state of its own between callbacks; each call reads settings and accounts fresh from
 * SessionStore and the application's stores.
 */
class FcmMessagingService : FirebaseMessagingService() {

    /**
     * Constants are matched through their name against strings from the eventType array, so they
     * must match the payload spelling exactly, including case. For example, "messageStateChange"
     * selects its branch, while "MessageStateChange" matches nothing and takes the chat/system
     * fallback.
     */
    enum class PushEvent {
        home, payment, workflow, messageStateChange, openUrl, notice
    }

    /**
     * Actions for local broadcasts sent when a push concerns the current session; a receiver must
     * register for these exact strings. The messageStateChange event sends no broadcast.
     */
    companion object {
        const val BROADCAST_EVENT_HOME = "BROADCAST_EVENT_HOME"
        const val BROADCAST_EVENT_WORKFLOW = "BROADCAST_EVENT_WORKFLOW"
        const val BROADCAST_EVENT_PAYMENT = "BROADCAST_EVENT_PAYMENT"
        const val BROADCAST_EVENT_NOTICE = "BROADCAST_EVENT_NOTICE"
        const val BROADCAST_EVENT_OPEN_URL = "BROADCAST_EVENT_OPEN_URL"
    }

    /**
     * A refreshed token is handed to FcmRegistrar only when a current session exists; with no
     * session the token is logged but not registered here.
     */
    override fun onNewToken(token: String) {
        DebugLog.logInfo("FcmMessagingService", "new Token: token")

        if (token.isNullOrEmpty()) {
            DebugLog.logWarning("FcmMessagingService", "new Token is Null or Empty")
            return
        }
        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
        if (sessionInfo != null) {
            FcmRegistrar.registerToken(applicationContext, sessionInfo, token)
        }
    }

    /**
     * Called when a message is received.
     * @param remoteMessage Object representing the message received
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage == null) {
            DebugLog.logError("FcmMessagingService", "Remote Message is NULL!")
            return
        }
        DebugLog.logDebug("FcmMessagingService", "From: " + remoteMessage.from)
        // With pushes disabled in the user setting, the whole message is dropped before any
        // account lookup, broadcast or notification.
        if (!SessionStore.isGcmEnableSetting(applicationContext)) {
            return
        }
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            DebugLog.logDebug("FcmMessagingService", "Message data payload: " + remoteMessage.data)
            val eventTypes: MutableList<String> = ArrayList()
            // eventType is expected to hold a JSON array string. For example, ["home","payment"]
            // yields two entries, handled in that order. A missing field, or a value that is not a
            // JSON array such as a bare home, leaves eventTypes empty, and the payload takes the
            // fallback at the end.
            val eventType = remoteMessage.data["eventType"]
            var jsonArray: JSONArray? = null
            if (eventType != null) {
                try {
                    jsonArray = JSONArray(eventType)
                } catch (e: JSONException) {
                    // ignore
                }
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        eventTypes.add(jsonArray.optString(i))
                    }
                }
            }

            val currentSession = SessionStore.getCurrentSessionInfo(applicationContext)
            // tbId selects the account: "12" gives 12, and a missing or empty field gives 0. A
            // value that is not a decimal int makes toInt throw here, before any of the per-event
            // try blocks.
            val tbId = if (!remoteMessage.data["tbId"].isNullOrEmpty()) remoteMessage.data["tbId"]!!.toInt() else 0
            val accountsMap = SessionStore.getAccountsMap(applicationContext)
            val targetAccount: UserSessionHolder? = accountsMap.get(tbId)
            // A push for an account missing from the map is dropped, because every later step
            // needs targetAccount for its account id and session.
            if (targetAccount == null) {
                DebugLog.logInfo("FcmMessagingService", "Notification By FCM Abort: TargetAccount == null")
                return
            }

            // Each listed event is handled on its own. In the named branches, an exception is
            // printed and the loop goes on to the next event name.
            if (eventTypes.size > 0) {
                for (eventTypeStr in eventTypes) {
                    if (eventTypeStr == PushEvent.home.name) {
                        try {
                            val home = JSONObject(remoteMessage.data["home"])
                            val instanceId = home.optInt("instanceId")
                            var instanceName = home.optString("instanceName")
                            val url = home.optString("url")

                            val accountTbId = tbId
                            // The broadcast fires only when the pushed account is the active
                            // session; pushes for other accounts only post a notification. The
                            // payment, workflow, notice and openUrl branches apply the same rule.
                            if (currentSession?.tbId == accountTbId) {
                                val intent = Intent(BROADCAST_EVENT_HOME)
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                            }

                            val stackBuilder2 = TaskStackBuilder.create(applicationContext)

                            val navigations = HashMap<String, String?>().apply {
                                // URL-encoding turns reserved characters into percent escapes, for
                                // example "a?b=c" becomes "a%3Fb%3Dc", so the URL survives as one
                                // parameter value of the navigation link.
                                this["habWebViewActivityUrl"] = URLEncoder.encode(url, "utf-8")
                            }
                            // The link names HABWebViewActivity for this account and travels to
                            // MainActivity in the EXTRA_DEEP_LINK_NAVIGATION extra, with
                            // EXTRA_SECTION set to HOME.
                            val navigationLink = DeepLinkHandler.buildNavigationUrl(tbId, "HABWebViewActivity", navigations)
                            val mainIntent = Intent(applicationContext, MainActivity::class.java).apply {
                                putExtra("EXTRA_SECTION", "HOME")
                                putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink)
                            }
                            stackBuilder2.addNextIntent(mainIntent)

                            // Request code 0 with FLAG_UPDATE_CURRENT: intent extras play no part
                            // in PendingIntent matching, so this replaces the extras of any
                            // existing PendingIntent for an equal MainActivity intent.
                            // FLAG_IMMUTABLE is the explicit mutability flag Android 12 and later
                            // require.
                            val intent2: PendingIntent? = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            // optString returns an empty string for a missing key, so an absent
                            // instanceName makes the app name the notification title.
                            if (instanceName.isEmpty()) {
                                instanceName = getString(R.string.app_name)
                            }
                            // The whole data map is passed on, so the notification body is built
                            // from its pushContent field, not from the home object.
                            handleSystemPushMessage(remoteMessage.data, targetAccount, instanceName, intent2)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (eventTypeStr == PushEvent.payment.name) {
                        try {
                            val paymentArray = JSONArray(remoteMessage.data["payment"])
                            val len = paymentArray.length()
                            for (i in 0 until len) {
                                val e: JSONObject? = paymentArray.optJSONObject(i)
                                if (e != null) {
                                    val purchaseId = e.optInt("purchaseId")
                                    val transactionId = e.optInt("transactionId")
                                    break
                                }
                            }

                            if (currentSession?.tbId == tbId) {
                                val intent = Intent(BROADCAST_EVENT_PAYMENT)
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                            }

                            val stackBuilder2 = TaskStackBuilder.create(applicationContext)
                            val mainIntent = Intent(applicationContext, MainActivity::class.java)
                            // The link opens MainActivity itself in the RECENTS section, the same
                            // target handleSystemPushMessage uses when it is given no intent.
                            val navigationLink = DeepLinkHandler.buildNavigationUrl(targetAccount.sessionInfo.tbId, "MainActivity", HashMap())
                            mainIntent.putExtra("EXTRA_SECTION", "RECENTS")
                            mainIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink)
                            stackBuilder2.addNextIntent(mainIntent)
                            val intent2: PendingIntent? = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            val title = getString(R.string.message_payment_success_title)
                            handleSystemPushMessage(remoteMessage.data, targetAccount, title, intent2)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (eventTypeStr == PushEvent.workflow.name) {
                        try {
                            val workflowArray = JSONArray(remoteMessage.data["workflow"])
                            val len = workflowArray.length()
                            for (i in 0 until len) {
                                val e: JSONObject = workflowArray.optJSONObject(i) ?: continue
                                val workflowId = e.optInt("workflowId")
                            }

                            if (currentSession?.tbId == tbId) {
                                val intent = Intent(BROADCAST_EVENT_WORKFLOW)
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                            }

                            val title = getString(R.string.message_workflow_title)

                            // Workflow passes no intent, so handleSystemPushMessage supplies its
                            // default RECENTS deep link.
                            handleSystemPushMessage(remoteMessage.data, targetAccount, title, null)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (eventTypeStr == PushEvent.notice.name) {
                        try {
                            val noticeObject = JSONObject(remoteMessage.data["notice"])
                            // When fromJson yields null, nothing is broadcast or posted for this
                            // notice.
                            val notice = RemoteRecord.CREATOR.fromJson(noticeObject)
                            if (notice != null) {
                                if (currentSession?.tbId == tbId) {
                                    val intent = Intent(BROADCAST_EVENT_NOTICE)
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                                }

                                val stackBuilder2 = TaskStackBuilder.create(applicationContext)
                                val mainIntent = Intent(applicationContext, MainActivity::class.java)
                                val navigations = HashMap<String, String>().apply {
                                    // The notice id and url become the NoticeActivity deep-link
                                    // parameters, and EXTRA_SECTION is NOTICE.
                                    this["noticeActivityNoticeId"] = notice.id
                                    this["noticeActivityNoticeUrl"] = notice.url
                                }
                                val navigationLink = DeepLinkHandler.buildNavigationUrl(tbId, "NoticeActivity", navigations)
                                mainIntent.putExtra("EXTRA_SECTION", "NOTICE")
                                mainIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink)
                                stackBuilder2.addNextIntent(mainIntent)
                                val contentIntent = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                                val title = getString(R.string.label_whats_new)
                                handleSystemPushMessage(remoteMessage.data, targetAccount, title, contentIntent)
                            } else {
                                return
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (eventTypeStr == PushEvent.messageStateChange.name) {
                        try {
                            val messageStateChange = JSONObject(remoteMessage.data["messageStateChange"])

                            val messageIdStr = messageStateChange.optString("messageId")
                            // messageId is parsed as BigInteger, so values beyond the Long range
                            // still parse; an empty string gives ZERO, and non-digits throw into
                            // the catch below.
                            val messageId = if (messageIdStr.isNotEmpty()) messageIdStr.toBigInteger() else BigInteger.ZERO
                            // optInt gives 0 for a missing state, and only state 4 produces a
                            // recall notification, so such a push posts nothing.
                            val messageState = messageStateChange.optInt("state")
                            // The target account's session is passed, so the recall is resolved in
                            // that account's stores.
                            handleChatRecallPushMessage(remoteMessage.data, targetAccount.sessionInfo, targetAccount, messageId, messageState)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (eventTypeStr == PushEvent.openUrl.name) {
                        // As in the other branches, a missing or malformed "openUrl" object is
                        // caught and logged, and the remaining events are still handled.
                        try {
                        val openUrl = JSONObject(remoteMessage.data["openUrl"])
                        val urlValue = openUrl.optString("value")
                        var urlType = openUrl.optString("type")

                        if (currentSession?.tbId == tbId) {
                            val intent = Intent(BROADCAST_EVENT_OPEN_URL)
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                        }

                        val stackBuilder2 = TaskStackBuilder.create(applicationContext)

                        // A missing type defaults to "external". Only the exact string "internal"
                        // opens the URL in the in-app web view; any other value, for example
                        // "browser", uses the intent from IntentHelper.buildViewIntent.
                        urlType = if (urlType.isEmpty()) "external" else urlType
                        val intent2 = if (urlType == "internal") {
                            val navigations = HashMap<String, String?>().apply {
                                this["habWebViewActivityUrl"] = URLEncoder.encode(urlValue, "utf-8")
                            }
                            val navigationLink = DeepLinkHandler.buildNavigationUrl(tbId, "HABWebViewActivity", navigations)
                            val mainIntent = Intent(applicationContext, MainActivity::class.java).apply {
                                putExtra("EXTRA_SECTION", "HOME")
                                putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink)
                            }
                            stackBuilder2.addNextIntent(mainIntent)

                            stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        } else {
                            // On this path the stack holds only the view intent, with no
                            // MainActivity under it, and no deep link is built.
                            stackBuilder2.addNextIntent(IntentHelper.buildViewIntent(urlValue))
                            stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        }

                        val title = getString(R.string.app_name)

                        handleSystemPushMessage(remoteMessage.data, targetAccount, title, intent2)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        // An event name that matches no PushEvent is treated like a payload
                        // without events. A positive senderId makes a chat notification; a
                        // missing, empty or zero senderId gives a system notification with an
                        // empty title and the default intent.
                        val senderId = if (!remoteMessage.data["senderId"].isNullOrEmpty()) remoteMessage.data["senderId"]!!.toInt() else 0
                        if (senderId > 0) {
                            handleChatPushMessage(remoteMessage.data, targetAccount.sessionInfo, targetAccount)
                        } else {
                            handleSystemPushMessage(remoteMessage.data, targetAccount, "", null)
                        }
                    }
                }
            } else {
                // Same rule as the per-event fallback above, applied once because eventType held
                // no usable list.
                val senderId = if (!remoteMessage.data["senderId"].isNullOrEmpty()) remoteMessage.data["senderId"]!!.toInt() else 0
                if (senderId > 0) {
                    handleChatPushMessage(remoteMessage.data, targetAccount.sessionInfo, targetAccount)
                } else {
                    handleSystemPushMessage(remoteMessage.data, targetAccount, "", null)
                }
            }
        }
    }

    /**
     * Posts a non-chat notification. The body comes from
     * NotificationMessageFormatter.formatTemplate, given the account id, the whole map and its
     * pushContent field, which may be null. The title is used as given and can be empty on the
     * fallback paths.
     */
    private fun handleSystemPushMessage(map: Map<String, String?>, targetAccount: UserSessionHolder, title: String, contentIntent: PendingIntent?) {
        val pushContent = map["pushContent"]
        val messageContent = NotificationMessageFormatter.formatTemplate(applicationContext, targetAccount.sessionInfo.tbId, map, pushContent)

        var pendingIntent = contentIntent
        // Without a caller-supplied intent, the notification opens MainActivity in the RECENTS
        // section for this account.
        if (pendingIntent == null) {
            val stackBuilder2 = TaskStackBuilder.create(applicationContext)

            val navigationLink = DeepLinkHandler.buildNavigationUrl(targetAccount.sessionInfo.tbId, "MainActivity", HashMap())
            val mainIntent = Intent(applicationContext, MainActivity::class.java).apply {
                putExtra("EXTRA_SECTION", "RECENTS")
                putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink)
            }
            stackBuilder2.addNextIntent(mainIntent)
            pendingIntent = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // The cast holds only while the app's Application class is TeamworkApplication; otherwise
        // it throws ClassCastException.
        val application = getApplication() as TeamworkApplication
        NotificationFactory.notifySystemMessage(application, targetAccount.sessionInfo.tbId, pendingIntent, title, messageContent)
        DebugLog.logInfo("FcmMessagingService", "Notification[FCM][SystemMessage][${targetAccount.sessionInfo.tbId}]: $messageContent")
    }

    /**
     * Builds a ChatMessageNotification, records it through notificationHelper, then posts it with
     * a deep link into the chat. Parsing failures from toInt or toBigInteger here are not caught
     * by this method.
     */
    private fun handleChatPushMessage(map: Map<String, String?>, sessionInfo: ConnectionProfile, targetAccount: UserSessionHolder) {
        val senderId = if (!map["senderId"].isNullOrEmpty()) map["senderId"]!!.toInt() else 0
        val receiverId = if (!map["receiverId"].isNullOrEmpty()) map["receiverId"]!!.toInt() else 0
        val messageType = map["messageType"]
        val isGroup = messageType == "group"
        // For a group the chat session is the receiver, otherwise the sender. For example,
        // messageType "group" with senderId 5 and receiverId 9 gives 9, while any other
        // messageType gives 5.
        val chatSessionId = if (isGroup) receiverId else senderId
        val senderName = map["senderName"]
        val groupName = map["groupName"]
        val messageIdStr = map["messageId"]
        val messageId = if (!messageIdStr.isNullOrEmpty()) messageIdStr.toBigInteger() else BigInteger.ZERO
        val senderProfilePic = map["senderProfilePic"]
        val pushContent = map["pushContent"]
        // An empty or missing pushContent stops here, before anything is saved or posted, even
        // though formatPushMessage below is given the whole map.
        if (pushContent.isNullOrEmpty()) {
            DebugLog.logInfo("FcmMessagingService", "Notification[FCM]: #Abort:{PushKey == null}")
            return
        }

        val messageContent = NotificationMessageFormatter.formatPushMessage(applicationContext, sessionInfo, map)

        val application = getApplication() as TeamworkApplication
        // The formatted text is stored in the notification data as {"messageContent": text}.
        val data = JSONObject().apply {
            try {
                put("messageContent", messageContent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The timestamp is the current time in milliseconds, and the state argument is -1, where
        // the recall path passes its actual state.
        val notification = ChatMessageNotification(targetAccount.sessionInfo.tbId,
                senderId,
                chatSessionId,
                isGroup,
                senderName,
                groupName,
                Date().time,
                data,
                messageId,
                -1,
                senderProfilePic)
        // The notification is recorded before the PendingIntent is built from its notificationId.
        application.notificationHelper.saveNotification(notification)

        val stackBuilder2 = TaskStackBuilder.create(applicationContext)
        val navigations = HashMap<String, String?>().apply {
            this["chatActivityChatSessionTbId"] = chatSessionId.toString()
            this["chatActivityChatSessionIsGroup"] = isGroup.toString()
        }
        val navigationLink = DeepLinkHandler.buildNavigationUrl(targetAccount.sessionInfo.tbId, "ChatActivity", navigations)
        // Unlike the system paths, no EXTRA_SECTION is set; only the ChatActivity deep link with
        // the session id and group flag is carried.
        val chatIntent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink)
        }
        stackBuilder2.addNextIntent(chatIntent)
        // Using notificationId as the request code gives each notification id its own
        // PendingIntent. FLAG_UPDATE_CURRENT therefore overwrites only the extras of a
        // notification with the same id, not another chat's.
        val contentIntent = stackBuilder2.getPendingIntent(notification.notificationId, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        NotificationFactory.notifyChatMessage(application, sessionInfo, notification, contentIntent)
        DebugLog.logInfo("FcmMessagingService", "Notification[FCM][NormalMessage][${targetAccount.sessionInfo.tbId}][$senderId/$senderName/$groupName][${notification.chatSessionId}/${notification.isChatSessionIsGroup}]: $messageContent")
    }

    /**
     * Handles a message-state push for one message. Only state 4 continues: the sender and group
     * names are looked up locally, the stored notification is updated with the recall text, and
     * the updated notification is posted again, conditionally before Android N.
     */
    private fun handleChatRecallPushMessage(map: Map<String, String?>, sessionInfo: ConnectionProfile, targetAccount: UserSessionHolder, messageId: BigInteger, state: Int) {
        val senderId = if (!map["senderId"].isNullOrEmpty()) map["senderId"]!!.toInt() else 0
        val receiverId = if (!map["receiverId"].isNullOrEmpty()) map["receiverId"]!!.toInt() else 0
        val receiverType = map["receiverType"]
        // receiverType "1" marks a group; any other number or a missing field means one-to-one. A
        // non-numeric value throws, which the messageStateChange branch catches.
        val isGroup = if (receiverType != null && receiverType.toInt() == 1) true else false
        // As for new chat messages, the session is the sender for one-to-one chats and the
        // receiver for group chats.
        val chatSessionId = if (isGroup) receiverId else senderId
        val senderProfilePic = map["senderProfilePic"]

        var senderName: String? = null
        var groupName: String? = null
        // Only the recalled state (4) produces a notification
        if (state != 4) {
            return
        }

        val application = getApplication() as TeamworkApplication
        // Names come from the local contact and group stores, not from the push; a lookup that
        // returns null leaves that name null.
        val userConfig = application.sessionStore.getUserConfig(sessionInfo.tbId)
        val contact = application.messageStore.getContact(sessionInfo, userConfig, senderId, true)
        if (contact != null) {
            senderName = contact.displayName
        }
        if (isGroup) {
            val groupConfig = application.sessionStore.getGroupConfig(sessionInfo.tbId)
            val groupInfo = application.groupStore.getGroup(sessionInfo, groupConfig, receiverId, true)
            if (groupInfo != null) {
                groupName = groupInfo.name
            }
        }

        // From Android N on, the text is the plain recall string. Before N, a group recall is
        // prefixed with the sender name, giving "<senderName>: <recall text>".
        var pushContent: String = if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.N) {
            getString(R.string.Recall_Message_Friend)
        } else {
            var content = getString(R.string.Recall_Message_Friend)
            if (isGroup) {
                content = "$senderName: $content"
            }
            content
        }

        val data = JSONObject().apply {
            try {
                put("messageContent", pushContent)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        // The timestamp passed here is 0, and the state (4) is passed through instead of the -1
        // used for new messages.
        val notification = ChatMessageNotification(targetAccount.sessionInfo.tbId,
                senderId,
                chatSessionId,
                isGroup,
                senderName,
                groupName,
                0,
                data,
                messageId,
                state,
                senderProfilePic)
        // updateNotification is used, not saveNotification, so the recall is applied to what
        // notificationHelper already holds for this message.
        application.notificationHelper.updateNotification(notification)

        val stackBuilder2 = TaskStackBuilder.create(applicationContext)
        val navigations = HashMap<String, String?>().apply {
            this["chatActivityChatSessionTbId"] = chatSessionId.toString()
            this["chatActivityChatSessionIsGroup"] = isGroup.toString()
        }
        val navigationLink = DeepLinkHandler.buildNavigationUrl(targetAccount.sessionInfo.tbId, "ChatActivity", navigations)
        val chatIntent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink)
        }
        stackBuilder2.addNextIntent(chatIntent)
        // Same per-notification request code as for new chat messages, so the updated intent
        // reuses that notification's PendingIntent slot.
        val contentIntent = stackBuilder2.getPendingIntent(notification.notificationId, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Before Android N, only replace the notification if it is the latest one
        if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.N) {
            val notificationRef = application.notificationHelper.findLatestNotification()
            // Ids are compared as Long values. A ZERO id from an empty messageId matches only a
            // latest notification whose id is also 0.
            if (notificationRef != null && notificationRef.messageId.toLong() == messageId.toLong()) {
                NotificationFactory.notifyChatMessage(application, sessionInfo, notification, contentIntent)
            }
        } else {
            // From Android N on, the recall is always posted, whichever notification is the
            // latest.
            NotificationFactory.notifyChatMessage(application, sessionInfo, notification, contentIntent)
        }
        DebugLog.logInfo("FcmMessagingService", "Notification[FCM][RecallMessage][${targetAccount.sessionInfo.tbId}][$senderId/$senderName/$groupName][${notification.chatSessionId}/${notification.isChatSessionIsGroup}]: $pushContent")
    }

}
