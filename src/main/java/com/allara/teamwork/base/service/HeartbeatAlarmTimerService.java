package com.allara.teamwork.base.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like AlarmTimerService, but every entry is periodic, and entries stay until cancelled.
 */
public class HeartbeatAlarmTimerService extends BroadcastReceiver {
    public enum RepeatMode {
        PERIODIC,
        ONE_TIME
    }

    public interface Listener {
        /**
         * Called by the {@code HeartbeatAlarmTimerService} when a specific alarm goes off.
         * <p>
         * This method is already called on a background thread and different instances of this
         * listener can be assumed to be called concurrently.
         *
         * @param requestCode The request code that was passed into a previous call to
         *                    {@link HeartbeatAlarmTimerService#schedule(Listener, int, long)}
         */
        public void onAlarm(int requestCode);
    }

    /**
     * The entries key is the allocated alarm id, not requestCode.
     */
    static class Entry {
        public Listener listener;
        public int requestCode;
        public PendingIntent pendingIntent;
        public RepeatMode mode;
    }

    private class HeartbeatTask implements Runnable {
        private final Entry entry;

        public HeartbeatTask(Entry entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            // The wake lock keeps the CPU up for the listener and is released even on exceptions.
            wakeLock.acquire();
            try {
                // Nothing is removed after firing, so the heartbeat keeps repeating.
                entry.listener.onAlarm(entry.requestCode);
            } finally {
                wakeLock.release();
            }
        }
    }

    /**
     * Each heartbeat runs on a pool thread, and listeners may run concurrently.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();


    private final AlarmManager alarmManager;
    private final Context context;
    private final SparseArray<Entry> entries;
    private static String intentAction;
    private static Uri heartbeatUri;
    private static String heartbeatMimeType;
    private static int nextRequestCode = 0;
    private static HeartbeatAlarmTimerService instance;
    private PowerManager.WakeLock wakeLock;
    private static final String wakeLockTag = "TALKBOX_HEARTBEAT_LOCK";

    public static HeartbeatAlarmTimerService getInstance(Context context) {
        if(instance == null) {
            instance = new HeartbeatAlarmTimerService(context);
        }
        return instance;
    }

    public HeartbeatAlarmTimerService(Context context) {
        this.context = context;
        // Action, URI and MIME type are derived from the package name, so the filter only matches
        // this app's heartbeat intents.
        intentAction = this.context.getPackageName() + ".intent.action.HEARTBEAT";
        heartbeatUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.context.getPackageName() + "/heartbeat");
        heartbeatMimeType = "vnd." + this.context.getPackageName()  + "/heartbeat";
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        entries = new SparseArray<Entry>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(intentAction)) {
            // The value parsed back is the alarm id appended in schedule.
            final int requestCode = (int) ContentUris.parseId(intent.getData());
            final Entry e = entries.get(requestCode);
            // Heartbeats for cancelled entries are dropped.
            if (e == null) {
                return;
            }
            executor.execute(new HeartbeatTask(e));
        }
    }

    /**
     * Schedules an alarm to go off.
     *
     * @param listener    The listener to call when the alarm goes off
     * @param requestCode A specific request code, can be used to determine what the purpose of this
     *                    alarm is within one listener
     * @param delay       The duration until the alarm should go off.
     */
    public synchronized void schedule(Listener listener, int requestCode, long delay) {
        // Rescheduling the same listener and code cancels the old alarm and re-arms the same
        // PendingIntent with the new delay.
        Entry e = findEntry(listener, requestCode);
        if (e != null) {
            alarmManager.cancel(e.pendingIntent);
            e.mode = RepeatMode.PERIODIC;
        } else {
            e = new Entry();
            int alarmId = allocateRequestCode();
            final Uri contentUri = ContentUris.withAppendedId(heartbeatUri, alarmId);
            Intent intent = new Intent(intentAction);
            intent.setDataAndType(contentUri, heartbeatMimeType);
            // All entries share request code 0; the per-entry data URI keeps their PendingIntents
            // distinct.
            e.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            e.listener = listener;
            e.requestCode = requestCode;
            e.mode = RepeatMode.PERIODIC;
            // The receiver is registered with the first entry and unregistered when the last is
            // cancelled.
            if (entries.size() == 0) {
                context.registerReceiver(this,
                        IntentFilter.create(intentAction, heartbeatMimeType));
            }
            entries.append(alarmId, e);
        }
        armEntry(e, delay);
    }

    public synchronized void cancel(Listener listener, int requestCode) {
        Entry e = findEntry(listener, requestCode);
        if (e != null) {
            cancelEntry(e);
        }
    }

    public void cancelAll() {
        synchronized (this) {
            // Iterates backwards because cancelEntry removes items from entries.
            for (int i = entries.size() - 1; i >= 0; i--) {
                cancelEntry(entries.valueAt(i));
            }
        }
    }

    private Entry findEntry(Listener listener, int requestCode) {
        for (int i = 0, count = entries.size(); i < count; i++) {
            Entry e = entries.valueAt(i);
            if (e.listener == listener && e.requestCode == requestCode) {
                return e;
            }
        }

        return null;
    }

    /**
     * Only PERIODIC is armed. delay is the repeat interval, and the system may batch repeats.
     */
    private synchronized void armEntry(Entry e, long delay) {
        if(e.mode == RepeatMode.PERIODIC) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay, delay, e.pendingIntent);
        }
    }

    /**
     * Cancels a single entry, must be called synchronized.
     * <p>
     * Unregisters the receiver if there are no more registered alarms.
     *
     * @param e The entry to cancel.
     */
    private synchronized void cancelEntry(Entry e) {
        alarmManager.cancel(e.pendingIntent);
        // A negative index means the entry was already gone, so unregisterReceiver is not called
        // twice.
        int index = entries.indexOfValue(e);
        if (index >= 0) {
            entries.delete(entries.keyAt(index));
        }

        if (entries.size() == 0 && index >= 0) {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Ids increase across all instances and are never reused.
     */
    private static synchronized int allocateRequestCode() {
        return nextRequestCode++;
    }
}
