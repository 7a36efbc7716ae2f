/*
 * Finds every recalled message with a timer across all stored conversations and acts on its date
 * trigger. Triggers whose time has passed run at once through handleTimerTask, and future ones arm
 * a single wake-up alarm for the earliest time. The alarm carries the session, message and action
 * in its extras and is broadcast to this app under its package name plus the action suffix.
 * computeDelay decides which path a trigger takes by turning past times into 0.
 */
package com.allara.teamwork.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import unnamed.ChatMessage;
import unnamed.ChatKey;
import unnamed.CloudMessageHandler;
import unnamed.ConnectionProfile;
import unnamed.Conversation;
import unnamed.DebugLog;
import unnamed.ConversationDatabase;
import unnamed.Schedule;

public class TimerTaskHandler {
    private static final String TAG = "TimerTaskHandler";
    private static final String ACTION_SUFFIX = ".action.message.timertask";
    public static final String extraSessionId = "EXTRA_SESSION_ID";
    public static final String extraChatSessionTbId = "EXTRA_CHATSESSION_TBID";
    public static final String extraChatSessionIsGroup = "EXTRA_CHATSESSION_ISGROUP";
    public static final String extraMessageId = "EXTRA_MESSAGE_ID";
    public static final String extraLocalMessageId = "EXTRA_LOCAL_MESSAGE_ID";
    public static final String extraAction = "EXTRA_ACTION";
    /**
     * All timer-task alarms share this request code, so each new PendingIntent matches the
     * previous one and replaces it; this method leaves at most one timer-task alarm pending.
     */
    private static final int REQUEST_CODE = 31245;

    public static void scheduleNextTimerTask(TeamworkApplication app, ConnectionProfile session) {
        // Without a session no extras can be built, so nothing is scheduled or run.
        if(session == null) {
            DebugLog.logInfo(TAG, "[TimerTask] Schedule next timer task abort: session not valid");
            return;
        }

        ConversationDatabase conversationDb = app.getConversationDb();
        ArrayList<Conversation> conversationList = conversationDb.getAllConversations();
        ArrayList<ChatMessage> fullList = new ArrayList<>();
        for(Conversation conversationState: conversationList) {
            // Each conversation's recalled messages are looked up by its id and group flag.
            ChatKey chatTarget = new ChatKey(conversationState.getConversationId(), conversationState.isGroup());
            ArrayList<ChatMessage> messageList = conversationDb.findRecalled(chatTarget);
            if(messageList != null && messageList.size() > 0) {
                fullList.addAll(messageList);
                DebugLog.logInfo(TAG, "[TimerTask][" + chatTarget.getId() + "/" + chatTarget.isGroup() + "]Loaded Timer Task Messages: " + messageList.size());
            }

        }

        if(fullList.size() > 0) {
            // 0 means no alarm time has been chosen yet; real times are never 0 here because
            // computeDelay only returns times later than now.
            long refDate = 0;
            for (ChatMessage message : fullList) {
                // Messages without a timer, or with a timer that has no date trigger, are skipped.
                if(message.getTimer() == null) {
                    continue;
                }
                Schedule timerSetting = message.getTimer();
                Schedule.DateTrigger dateTrigger = timerSetting.getDate();
                if(dateTrigger != null) {
                    long dateTime = computeDelay(dateTrigger.getValue());
                    String action = dateTrigger.getType();
                    // Pending tasks: only the earliest one is scheduled; tasks already due run now
                    if (dateTime > 0) {
                        // Example: triggers due at now+5000, now+2000 and now+8000, in that order.
                        // The first arms at now+5000, the second is earlier and re-arms at
                        // now+2000, replacing the first alarm, and the third is later and skipped.
                        if (refDate == 0) {
                            refDate = dateTime;
                        } else if (dateTime < refDate) {
                            refDate = dateTime;
                        } else {
                            continue;
                        }
                        DebugLog.logInfo(TAG, "[TimeTask] Schedule next time task: " + System.currentTimeMillis() + "/" + refDate);
                        Bundle bundle = new Bundle();
                        // The message's local id and isPinned value fill the chat-session extras,
                        // the same pair handleTimerTask uses to build its ChatKey.
                        bundle.putInt(extraSessionId, session.getTbId());
                        bundle.putInt(extraChatSessionTbId, message.getLocalId());
                        bundle.putBoolean(extraChatSessionIsGroup, message.isPinned());
                        // Message id and sequence are optional extras, put only when present or
                        // positive, so the receiver must handle their absence.
                        if (message.getMessageId() != null) {
                            bundle.putString(extraMessageId, message.getMessageId().toString());
                        }
                        if (message.getSequence() > 0) {
                            bundle.putInt(extraLocalMessageId, message.getSequence());
                        }
                        bundle.putString(extraAction, action);

                        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(app.getPackageName() + ACTION_SUFFIX);
                        // Addressed to this app, so the receiver in its manifest still gets the
                        // broadcast on Android 8 and later.
                        intent.setPackage(app.getPackageName());
                        intent.putExtras(bundle);
                        // FLAG_UPDATE_CURRENT swaps this message's extras into the shared
                        // PendingIntent; FLAG_IMMUTABLE keeps the sender from filling in the
                        // intent.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(app.getApplicationContext(), REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // RTC_WAKEUP reads refDate as wall-clock milliseconds and wakes the
                        // device; setting the same PendingIntent again replaces the earlier alarm.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, refDate, pendingIntent);
                    } else {
                        // Due triggers run immediately, in list order, even while a later alarm is
                        // being armed in the same loop.
                        handleTimerTask(app, session, message, action);
                    }
                }
            }
        }
    }

    // Returns the given time, or 0 if it is not in the future
    public static long computeDelay(final long dateTime) {
        // Example: at now=1000, dateTime 1500 gives a difference of 500 and returns 1500, while
        // dateTime 900 or 1000 returns 0.
        long delay = dateTime - System.currentTimeMillis();
        if(delay <= 0) {
            return 0L;
        }
        return dateTime;
    }

    public static void handleTimerTask(TeamworkApplication app, ConnectionProfile session, ChatMessage message, String action) {
        // Only the delete action does anything; other actions fall through the switch with no
        // effect, and a null action throws NullPointerException from the String switch.
        switch (action) {
            case "delete": {
                CloudMessageHandler fileSync = app.getFileSync();
                // The recall task is submitted only when the session's tbId equals that of the
                // file sync account; tasks for any other account are dropped.
                if (session.getTbId() == fileSync.getAccount().getTbId()) {
                    fileSync.submitRecallTask(new ChatKey(message.getLocalId(), message.isPinned()), message.getMessageKey(), action);
                }
                break;
            }
        }
    }
}
