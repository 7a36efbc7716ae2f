package com.allara.teamwork.notification.operation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reply action of chat notifications: hands the intent, which carries the typed text and the
 * chat's extras, on to NotificationReplyIntentService.
 */
public class NotificationReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationReplyIntentService.Companion.enqueueWork(context, intent);
    }
}
