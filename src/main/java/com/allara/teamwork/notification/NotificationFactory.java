package com.allara.teamwork.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.notification.operation.NotificationDismissReceiver;
import com.allara.teamwork.notification.operation.NotificationReplyIntentService;
import com.allara.teamwork.notification.operation.NotificationReplyReceiver;
import com.allara.teamwork.ui.setting.notification.TBNotificationChannel;
import com.allara.teamwork.ui.setting.notification.TBNotificationChannelHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.DebugLog;
import unnamed.Group;
import unnamed.ServiceLocator;
import unnamed.SessionStore;

/**
 * Builds and posts the app's system notifications: chat messages (one notification per chat from
 * SDK 24, listing the chat's stored messages; one shared notification below that) and system
 * messages. Channels, importance, sound and vibration come from the TBNotificationChannel records in
 * SessionStore. Dismissing a chat notification drops its stored rows (NotificationDismissReceiver);
 * below SDK 26 a chat notification whose channel has popup on (importance 1) is also shown by
 * PopupNotificationService when the app may draw overlays.
 */
public class NotificationFactory {

    public static final NotificationFactory INSTANCE = new NotificationFactory();

    private static final String TAG = "NotificationFactory";

    /** Chats shown in one notification keep at most this many lines. */
    private static final int MAX_MESSAGES = 25;

    private static final long SCREEN_ON_MS = 3000;

    /** Ids of system notifications; each system message gets its own notification. */
    private static final AtomicInteger systemNotificationId = new AtomicInteger(4001);

    private NotificationFactory() {
    }

    /**
     * Id of the chat notification of one account and chat, the same on every call.
     */
    public static int generateNotificationMessageId(int tbId, int chatSessionId, boolean chatSessionIsGroup) {
        return (tbId + "_" + ChatKey.formatKeyFor(chatSessionId, chatSessionIsGroup)).hashCode();
    }

    /**
     * Opens the app at its start screen, or null when the package has no launcher activity.
     */
    public static PendingIntent getDefaultIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Posts (or replaces) the notification of the chat the notification belongs to. Its text is
     * the "messageContent" of the notification meta, as NotificationMessageFormatter made it.
     */
    public static void notifyChatMessage(TeamworkApplication app, ConnectionProfile profile, ChatMessageNotification notification, PendingIntent contentIntent) {
        if (app == null || notification == null) {
            DebugLog.logWarning(TAG, "notifyChatMessage abort: app or notification == null");
            return;
        }
        Context context = app.getApplicationContext();
        boolean isGroup = notification.isChatSessionIsGroup();
        TBNotificationChannel channel = isGroup ? SessionStore.getNotificationGroupChannel(context) : SessionStore.getNotificationMessageChannel(context);
        ensureChannel(context, channel, context.getString(isGroup ? R.string.notification_channel_group_name : R.string.notification_channel_message_name));

        String senderName = notification.getSenderName();
        String title = isGroup && !TextUtils.isEmpty(notification.getGroupName()) ? notification.getGroupName() : senderName;
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        String content = notification.getMessageContent();
        long when = notification.getNotificationTime() > 0 ? notification.getNotificationTime() : System.currentTimeMillis();

        NotificationCompat.Builder builder = newBuilder(context, channel)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(contentIntent)
                .setDeleteIntent(buildDismissIntent(context, notification))
                .addAction(buildReplyAction(context, notification));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // One notification per chat, holding the chat's stored messages, oldest first.
            String userName = profile != null && !TextUtils.isEmpty(profile.getUsername()) ? profile.getUsername() : context.getString(R.string.app_name);
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new Person.Builder().setName(userName).build());
            if (isGroup) {
                style.setConversationTitle(title);
                style.setGroupConversation(true);
            }
            ArrayList<ChatMessageNotification> rows = app.getNotificationHelper().loadNotifications(notification.getTbId(), notification.getChatSessionId(), isGroup);
            if (rows.isEmpty()) {
                rows.add(notification);
            }
            int count = Math.min(rows.size(), MAX_MESSAGES);
            for (int i = count - 1; i >= 0; i--) {
                ChatMessageNotification row = rows.get(i);
                String rowSender = !TextUtils.isEmpty(row.getSenderName()) ? row.getSenderName() : title;
                String rowContent = row.getMessageContent() != null ? row.getMessageContent() : "";
                style.addMessage(rowContent, row.getNotificationTime(), new Person.Builder().setName(rowSender).build());
            }
            builder.setStyle(style);
            builder.setNumber(rows.size());
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        }

        Contact contact = null;
        Group group = null;
        try {
            if (isGroup) {
                group = app.getGroupStore().findGroup(notification.getTbId(), notification.getChatSessionId());
            } else {
                contact = app.getMessageStore().getContactMap(notification.getTbId()).get(notification.getSenderId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The avatar may have to be downloaded, which is not allowed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Bitmap avatar = NotificationAvatarCache.getAvatar(context, notification.getTbId(), isGroup ? group : contact, notification.getSenderProfilePic());
                if (avatar != null) {
                    builder.setLargeIcon(avatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NotificationManagerCompat.from(context).notify(notification.getNotificationId(), builder.build());
        DebugLog.logInfo(TAG, "Chat notification " + notification.getNotificationId() + " [" + notification.getChatSessionId() + "/" + isGroup + "]");

        if (SessionStore.isNotificationSettingAutoScreenOn(context)) {
            wakeScreen(context);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && channel.getImportance() == 1 && canDrawOverlays(context)) {
            Intent popup = new Intent(context, PopupNotificationService.class);
            popup.putExtra(PopupNotificationService.EXTRA_ID, notification.getNotificationId());
            popup.putExtra(PopupNotificationService.EXTRA_TITLE, title);
            popup.putExtra(PopupNotificationService.EXTRA_CONTENT, content);
            popup.putExtra(PopupNotificationService.EXTRA_TIME, when);
            popup.putExtra(PopupNotificationService.EXTRA_ACCOUNT_TBID, notification.getTbId());
            Object sender = isGroup ? group : contact;
            if (sender != null) {
                popup.putExtra(PopupNotificationService.EXTRA_SENDER, ServiceLocator.getDataStore().toJson(sender));
            }
            popup.putExtra(PopupNotificationService.EXTRA_SENDER_IS_GROUP, isGroup);
            popup.putExtra(PopupNotificationService.EXTRA_CONTENT_INTENT, contentIntent);
            popup.putExtra(PopupNotificationService.EXTRA_SENDER_PROFILE_PIC, notification.getSenderProfilePic());
            try {
                context.startService(popup);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a notification on the system channel. A null title shows the app name.
     */
    public static void notifySystemMessage(TeamworkApplication app, int tbId, PendingIntent contentIntent, String title, String text) {
        if (app == null) {
            DebugLog.logWarning(TAG, "notifySystemMessage abort: app == null");
            return;
        }
        Context context = app.getApplicationContext();
        TBNotificationChannel channel = SessionStore.getNotificationSystemChannel(context);
        ensureChannel(context, channel, context.getString(R.string.notification_channel_system_name));

        String shownTitle = !TextUtils.isEmpty(title) ? title : context.getString(R.string.app_name);
        NotificationCompat.Builder builder = newBuilder(context, channel)
                .setContentTitle(shownTitle)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        int id = systemNotificationId.getAndIncrement();
        NotificationManagerCompat.from(context).notify(id, builder.build());
        DebugLog.logInfo(TAG, "System notification " + id + " [" + tbId + "]");
    }

    private static NotificationCompat.Builder newBuilder(Context context, TBNotificationChannel channel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.getId())
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setColor(channel.getColor());
        // From SDK 26 the channel carries these settings; below it they go on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(TBNotificationChannelHelper.INSTANCE.getSystemPriorityLevel(channel.getImportance()));
            int defaults = NotificationCompat.DEFAULT_LIGHTS;
            if (channel.getVibrateMode() != 1) {
                defaults |= NotificationCompat.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);
            if (!TextUtils.isEmpty(channel.getSound())) {
                builder.setSound(Uri.parse(channel.getSound()));
            }
        }
        return builder;
    }

    /**
     * Creates the system channel of the record when it does not exist yet, e.g. before the app
     * created its channels or after the user deleted one.
     */
    private static void ensureChannel(Context context, TBNotificationChannel channel, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel existing = manager.getNotificationChannel(channel.getId());
        if (existing == null) {
            TBNotificationChannelHelper.INSTANCE.createChannel(context, channel, name);
        }
    }

    private static Intent chatIntent(Context context, Class<?> receiver, ChatMessageNotification notification) {
        Intent intent = new Intent(context, receiver);
        intent.putExtra("EXTRA_NOTIFICATION_ID", notification.getNotificationId());
        intent.putExtra("EXTRA_NOTIFICATION_TBID", notification.getTbId());
        intent.putExtra("EXTRA_NOTIFICATION_CHATSESSION_ID", notification.getChatSessionId());
        intent.putExtra("EXTRA_NOTIFICATION_CHATSESSION_IS_GROUP", notification.isChatSessionIsGroup());
        return intent;
    }

    private static PendingIntent buildDismissIntent(Context context, ChatMessageNotification notification) {
        Intent intent = chatIntent(context, NotificationDismissReceiver.class, notification);
        return PendingIntent.getBroadcast(context, notification.getNotificationId(), intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Reply action: the typed text (RemoteInput) goes with the chat's extras to NotificationReplyIntentService. */
    private static NotificationCompat.Action buildReplyAction(Context context, ChatMessageNotification notification) {
        Intent intent = chatIntent(context, NotificationReplyReceiver.class, notification);
        // the system adds the typed text to this intent, so it stays mutable
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent reply = PendingIntent.getBroadcast(context, notification.getNotificationId(), intent, flags);
        String label = context.getString(R.string.notification_action_reply);
        RemoteInput input = new RemoteInput.Builder(NotificationReplyIntentService.KEY_REPLY_TEXT).setLabel(label).build();
        return new NotificationCompat.Action.Builder(R.drawable.ic_message_reply_24dp, label, reply).addRemoteInput(input).build();
    }

    private static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    @SuppressWarnings("deprecation")
    private static void wakeScreen(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null || powerManager.isScreenOn()) {
                return;
            }
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG + ":screen");
            wakeLock.acquire(SCREEN_ON_MS);
        } catch (Exception e) {
            // WAKE_LOCK permission missing: the screen simply stays off.
            e.printStackTrace();
        }
    }

    private static int immutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
