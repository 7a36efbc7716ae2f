package com.allara.teamwork.notification.operation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Delete intent of chat notifications: passes the notification extras on to
 * NotificationDismissIntentService, which drops the stored rows of that chat.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationDismissIntentService.Companion.enqueueWork(context, new Intent().putExtras(intent));
    }
}
