/*
 * Builds launcher shortcuts that open a chat with one contact or group in the current session.
 * updateShortcuts turns the recent "conversation" activity events into platform ShortcutInfo
 * builders and replaces the app's dynamic shortcuts with them. pinShortcuts builds one compat
 * builder and asks the launcher to pin it, with a broadcast to ShortcutPinnedReceiver as the
 * callback. Both private builders share one recipe: a single MainActivity ACTION_VIEW intent
 * carrying a ChatActivity navigation URL, an id of "<session tbId>_<target tbId>", and an icon
 * from the avatar URL or a letter avatar. Building, including the avatar load with get(), runs in
 * a GlobalScope coroutine on Dispatchers.IO rather than on the caller's thread.
 */
package com.allara.teamwork.ui.shortcut

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.TaskStackBuilder
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.allara.teamwork.R
import com.allara.teamwork.app.TeamworkApplication
import com.allara.teamwork.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.CircleCropTransform
import unnamed.ConnectionProfile
import unnamed.DebugLog
import unnamed.DeepLinkHandler
import unnamed.DeviceUtil
import unnamed.FileEncryptor
import unnamed.ServiceLocator
import unnamed.LetterAvatarDrawable
import unnamed.ViewUtils
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Stateless holder. Every call takes the application and session explicitly, so nothing is cached
 * between calls.
 */
object ShortcutHelper {
    private const val TAG = "ShortcutHelper"

    /**
     * Replaces all dynamic shortcuts with ones for the top recent conversations. It returns early,
     * before launching any work, when the platform is too old or there is no session.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    fun updateShortcuts(application: TeamworkApplication, sessionInfo: ConnectionProfile?) {
        // TargetApi only silences lint, so this runtime check is what keeps ShortcutManager and
        // ShortcutInfo off devices below API 25 (N_MR1).
        if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.N_MR1) {
            DebugLog.logInfo(TAG, "Android API Level < 7.0, does not support App Shortcut")
            return
        }

        if (sessionInfo == null) {
            DebugLog.logInfo(TAG, "SessionInfo == null")
            return
        }

        // Looked up on the caller's thread. It may be null, which is why the assignment at the end
        // uses ?. and then does nothing.
        val shortcutManager = application.applicationContext.getSystemService(ShortcutManager::class.java)

        GlobalScope.launch(Dispatchers.IO) {
            val shortcutBuilders = ArrayList<ShortcutInfo.Builder>()
            val eventNames = ArrayList<String>()
            eventNames.add("conversation")
            // Asks only for "conversation" events, passing a seven-day window
            // (TimeUnit.DAYS.toMillis(7) = 604,800,000 ms) and the count 3.
            val events = application.activityHelper.queryTopEvents(eventNames, TimeUnit.DAYS.toMillis(7), 3)
            for (event in events) {
                // Only "conversation" has a branch, so events with any other action produce no
                // shortcut.
                when (event.action) {
                    "conversation" -> {
                        // Without meta there is no chat id to open, so the event is skipped.
                        if (event.meta == null) {
                            continue
                        }

                        val tbId = event.meta.optInt("tbId")
                        val isGroup = event.meta.optBoolean("isGroup")

                        // A null result means the contact or group was not found or building
                        // threw. That event is dropped, so the final list can be shorter than the
                        // event list.
                        val shortcutBuilder = getShortcutBuilder(application, sessionInfo, tbId, isGroup)
                        if (shortcutBuilder != null) {
                            shortcutBuilders.add(shortcutBuilder)
                        }
                    }
                }
            }

            // Assigning dynamicShortcuts replaces the whole set in event order. If no event
            // produced a builder, the empty list clears any existing dynamic shortcuts.
            shortcutManager?.dynamicShortcuts = shortcutBuilders.map(ShortcutInfo.Builder::build)
        }
    }

    /**
     * Requests that the launcher pin a shortcut for one chat. It works through the compat library,
     * so no API-level guard is needed. It returns silently when there is no session or the
     * launcher cannot pin.
     */
    fun pinShortcuts(application: TeamworkApplication, sessionInfo: ConnectionProfile?,
                     tbId: Int, isGroup: Boolean, displayName: String) {

        if (sessionInfo == null) {
            DebugLog.logInfo(TAG, "SessionInfo == null")
            return
        }

        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(application.applicationContext)) {
            DebugLog.logInfo(TAG, "isRequestPinShortcutSupported == false")
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            // Returning from launch here means no pin request is made when the target is missing
            // or its shortcut could not be built.
            val shortcutBuilderCompat = getShortcutBuilderCompat(application, sessionInfo, tbId, isGroup)
                    ?: return@launch

            val intent = Intent(application.applicationContext, ShortcutPinnedReceiver::class.java)
            intent.putExtra(Intent.EXTRA_TITLE, displayName)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every pin
            // request and overwrites its EXTRA_TITLE. Only the most recent displayName is
            // delivered.
            val pendingIntent = PendingIntent.getBroadcast(application.applicationContext,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // The intentSender is sent only if the pin succeeds, which makes
            // ShortcutPinnedReceiver the success callback.
            ShortcutManagerCompat.requestPinShortcut(application.applicationContext,
                    shortcutBuilderCompat.build(), pendingIntent.intentSender)
        }
    }

    /**
     * Builds a platform shortcut builder for a contact or group of the given session. It returns
     * null when the target is unknown or any step throws. Callers must build() it themselves.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private fun getShortcutBuilder(application: TeamworkApplication, sessionInfo: ConnectionProfile,
                                   tbId: Int, isGroup: Boolean): ShortcutInfo.Builder? {

        // The stack holds just the MainActivity intent. MainActivity then follows the deep-link
        // extra to ChatActivity.
        val taskStackBuilder = TaskStackBuilder.create(application.applicationContext)
        val params: HashMap<String, String> = HashMap()
        params["chatActivityChatSessionTbId"] = tbId.toString()
        params["chatActivityChatSessionIsGroup"] = isGroup.toString()
        // The URL is scoped to the session's tbId. The chat id and group flag travel inside it as
        // the two string params.
        val navigation = DeepLinkHandler.buildNavigationUrl(sessionInfo.tbId, "ChatActivity", params)
        val homeIntent = Intent(FileEncryptor.context, MainActivity::class.java)
        homeIntent.action = Intent.ACTION_VIEW
        homeIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigation)
        taskStackBuilder.addNextIntent(homeIntent)

        // isGroup decides the lookup: groups come from groupStore, one-to-one chats from the
        // session's contact map.
        if (isGroup) {
            val group = application.groupStore.findGroup(sessionInfo.tbId, tbId)
            if (group != null) {
                try {
                    // The id joins the session and group ids, e.g. session 12 and group 345 give
                    // "12_345". Rebuilding the same chat reuses the same id.
                    return ShortcutInfo.Builder(application.applicationContext, "${sessionInfo.tbId}_${group.tbId}")
                            .setShortLabel(group.name)
                            .setLongLabel(group.name)
                            .setIcon(if (!group.avatarUrl.isNullOrEmpty()) {
                                // The remote avatar is circle-cropped before it becomes the icon.
                                val bitmap = ServiceLocator.getImageLoader(application.applicationContext)
                                        .load(group.avatarUrl)
                                        .transform(CircleCropTransform())
                                        .get()
                                Icon.createWithBitmap(bitmap)
                            } else {
                                // With no avatar URL, a letter avatar of the
                                // list_item_avatar_size_large dimension is drawn from the group's
                                // id and name and rasterised.
                                Icon.createWithBitmap(ViewUtils.drawableToBitmap(LetterAvatarDrawable(
                                        application.applicationContext,
                                        application.applicationContext.resources.getDimensionPixelSize(R.dimen.list_item_avatar_size_large),
                                        group.tbId, false, group.name)))
                            })
                            .setIntents(taskStackBuilder.intents)
                } catch (e: Exception) {
                    // Any failure, including the avatar load, is only printed. Control then falls
                    // through to return null.
                    e.printStackTrace()
                }
            }
        } else {
            // The contact map is keyed by contact tbId. A missing key yields null and no shortcut.
            val contact = application.messageStore.getContactMap(sessionInfo.tbId)[tbId]
            if (contact != null) {
                try {
                    return ShortcutInfo.Builder(application.applicationContext, "${sessionInfo.tbId}_${contact.tbId}")
                            .setShortLabel(contact.displayName)
                            .setLongLabel(contact.displayName)
                            .setIcon(if (!contact.avatarUrl.isNullOrEmpty()) {
                                val bitmap = ServiceLocator.getImageLoader(application.applicationContext)
                                        .load(contact.avatarUrl)
                                        .transform(CircleCropTransform())
                                        .get()
                                Icon.createWithBitmap(bitmap)
                            } else {
                                Icon.createWithBitmap(ViewUtils.drawableToBitmap(LetterAvatarDrawable(
                                        application.applicationContext,
                                        application.applicationContext.resources.getDimensionPixelSize(R.dimen.list_item_avatar_size_large),
                                        contact.tbId, false, contact.displayName)))
                            })
                            .setIntents(taskStackBuilder.intents)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Reached when the target was not found or building threw.
        return null
    }

    /**
     * Mirrors getShortcutBuilder with ShortcutInfoCompat and IconCompat, the types
     * requestPinShortcut needs. The intents, id scheme, icon choice and null cases are the same.
     */
    private fun getShortcutBuilderCompat(application: TeamworkApplication, sessionInfo: ConnectionProfile,
                                         tbId: Int, isGroup: Boolean): ShortcutInfoCompat.Builder? {
        val taskStackBuilder = TaskStackBuilder.create(application.applicationContext)
        val params: HashMap<String, String> = HashMap()
        params["chatActivityChatSessionTbId"] = tbId.toString()
        params["chatActivityChatSessionIsGroup"] = isGroup.toString()
        val navigation = DeepLinkHandler.buildNavigationUrl(sessionInfo.tbId, "ChatActivity", params)
        val homeIntent = Intent(FileEncryptor.context, MainActivity::class.java)
        homeIntent.action = Intent.ACTION_VIEW
        homeIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigation)
        taskStackBuilder.addNextIntent(homeIntent)

        if (isGroup) {
            val group = application.groupStore.findGroup(sessionInfo.tbId, tbId)
            if (group != null) {
                try {
                    // The same "<session>_<group>" id as the dynamic shortcut, so a pinned
                    // shortcut and a dynamic one for the same chat share an id.
                    return ShortcutInfoCompat.Builder(application.applicationContext, "${sessionInfo.tbId}_${group.tbId}")
                            .setShortLabel(group.name)
                            .setLongLabel(group.name)
                            .setIcon(if (!group.avatarUrl.isNullOrEmpty()) {
                                val bitmap = ServiceLocator.getImageLoader(application.applicationContext)
                                        .load(group.avatarUrl)
                                        .transform(CircleCropTransform())
                                        .get()
                                IconCompat.createWithBitmap(bitmap)
                            } else {
                                IconCompat.createWithBitmap(ViewUtils.drawableToBitmap(LetterAvatarDrawable(
                                        application.applicationContext,
                                        application.applicationContext.resources.getDimensionPixelSize(R.dimen.list_item_avatar_size_large),
                                        group.tbId, false, group.name)))
                            })
                            .setIntents(taskStackBuilder.intents)
                } catch (e: Exception) {
                    // As in the platform builder, errors are printed and the method returns null.
                    e.printStackTrace()
                }
            }
        } else {
            val contact = application.messageStore.getContactMap(sessionInfo.tbId)[tbId]
            if (contact != null) {
                try {
                    return ShortcutInfoCompat.Builder(application.applicationContext, "${sessionInfo.tbId}_${contact.tbId}")
                            .setShortLabel(contact.displayName)
                            .setLongLabel(contact.displayName)
                            .setIcon(if (!contact.avatarUrl.isNullOrEmpty()) {
                                val bitmap = ServiceLocator.getImageLoader(application.applicationContext)
                                        .load(contact.avatarUrl)
                                        .transform(CircleCropTransform())
                                        .get()
                                IconCompat.createWithBitmap(bitmap)
                            } else {
                                IconCompat.createWithBitmap(ViewUtils.drawableToBitmap(LetterAvatarDrawable(
                                        application.applicationContext,
                                        application.applicationContext.resources.getDimensionPixelSize(R.dimen.list_item_avatar_size_large),
                                        contact.tbId, false, contact.displayName)))
                            })
                            .setIntents(taskStackBuilder.intents)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Null here makes pinShortcuts end without making a pin request.
        return null
    }
}
