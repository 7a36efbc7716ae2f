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
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Multiplexes listener alarms over AlarmManager and receives them itself. The receiver is
 * registered while at least one entry exists.
 */
public class AlarmTimerService extends BroadcastReceiver {
    public enum RepeatMode {
        PERIODIC,
        ONE_TIME
    }

    public interface Listener {
        /**
         * Called by the {@code AlarmTimerService} when a specific alarm goes off.
         * <p>
         * This method is already called on a background thread and different instances of this
         * listener can be assumed to be called concurrently.
         *
         * @param requestCode The request code that was passed into a previous call to
         *                    {@link AlarmTimerService#schedule(Listener, int, long, boolean)}
         */
        public void onAlarm(int requestCode);
    }

    /**
     * requestCode is the caller's code. The key in entries is the separately allocated alarm id.
     */
    static class Entry {
        public Listener listener;
        public int requestCode;
        public PendingIntent pendingIntent;
        public RepeatMode mode;
    }

    private class AlarmTask implements Runnable {
        private final Entry entry;

        public AlarmTask(Entry entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            // A partial wake lock keeps the CPU awake while the listener runs. finally releases it
            // even if the listener throws.
            wakeLock.acquire();
            try {
                // One-time entries are removed before the listener runs, so a schedule from the
                // listener creates a fresh entry.
                if (entry.mode == RepeatMode.ONE_TIME) {
                    cancelEntry(entry);
                }
                entry.listener.onAlarm(entry.requestCode);
            } finally {
                wakeLock.release();
            }
        }
    }

    /**
     * The cached pool gives each firing its own thread, so listeners may run concurrently.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();


    private final AlarmManager alarmManager;
    private final Context context;
    private final SparseArray<Entry> entries;
    private static String intentAction;
    private static Uri alarmUri;
    private static String alarmMimeType;
    private static int nextRequestCode = 0;
    private static AlarmTimerService instance;
    private PowerManager.WakeLock wakeLock;
    private static final String wakeLockTag = "TALKBOX_ALARM_TIMER_LOCK";

    public static AlarmTimerService getInstance(Context context) {
        if(instance == null) {
            instance = new AlarmTimerService(context);
        }
        return instance;
    }

    public AlarmTimerService(Context context) {
        this.context = context;
        // Action, URI and MIME type come from the package name, so the filter matches only this
        // app's alarm intents.
        intentAction = this.context.getPackageName() + ".intent.action.ALARM_TIMER";
        alarmUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + this.context.getPackageName() + "/alarmtimer");
        alarmMimeType = "vnd." + this.context.getPackageName()  + "/alarmtimer";
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        entries = new SparseArray<Entry>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(intentAction)) {
            // This parses back the id appended in schedule, which is the entries key, not the
            // caller's request code.
            final int requestCode = (int) ContentUris.parseId(intent.getData());
            final Entry e = entries.get(requestCode);
            // An alarm whose entry was already cancelled is ignored.
            if (e == null) {
                return;
            }
            executor.execute(new AlarmTask(e));
        }
    }

    /**
     * Schedules an alarm to go off.
     *
     * @param listener    The listener to call when the alarm goes off
     * @param requestCode A specific request code, can be used to determine what the purpose of this
     *                    alarm is within one listener
     * @param delay       The duration until the alarm should go off.
     * @param periodic    If {@code true} this alarm is automatically repeated, if {@code false} the
     *                    alarm is only called once and must be re-scheduled
     */
    public synchronized void schedule(Listener listener, int requestCode, long delay,
                                      boolean periodic) {
        // The same listener and request code reuse their entry and PendingIntent. The old alarm is
        // cancelled before the entry is re-armed, possibly in a new mode.
        Entry e = findEntry(listener, requestCode);
        if (e != null) {
            alarmManager.cancel(e.pendingIntent);
            e.mode = periodic ? RepeatMode.PERIODIC : RepeatMode.ONE_TIME;
        } else {
            e = new Entry();
            int alarmId = allocateRequestCode();
            final Uri contentUri = ContentUris.withAppendedId(alarmUri, alarmId);
            Intent intent = new Intent(intentAction).setDataAndType(contentUri,
                    alarmMimeType);
            // Every entry uses request code 0. Their PendingIntents still differ because each
            // intent carries its own data URI.
            e.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            e.listener = listener;
            e.requestCode = requestCode;
            e.mode = periodic ? RepeatMode.PERIODIC : RepeatMode.ONE_TIME;
            // The first entry registers the receiver, and cancelEntry unregisters it when the last
            // entry goes.
            if (entries.size() == 0) {
                // The alarms come from this app's own PendingIntents, so from Android 13 on the
                // receiver is registered as not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this,
                            IntentFilter.create(intentAction, alarmMimeType), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this,
                            IntentFilter.create(intentAction, alarmMimeType));
                }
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
            // Runs backwards because cancelEntry deletes from entries during the loop.
            for (int i = entries.size() - 1; i >= 0; i--) {
                cancelEntry(entries.valueAt(i));
            }
        }
    }

    /**
     * Listeners are compared by identity. Callers hold the monitor.
     */
    private Entry findEntry(Listener listener, int requestCode) {
        for (int i = 0, count = entries.size(); i < count; i++) {
            Entry e = entries.valueAt(i);
            if (e.listener == listener && e.requestCode == requestCode) {
                return e;
            }
        }

        return null;
    }

    private synchronized void armEntry(Entry e, long delay) {
        // One-time alarms fire at now plus delay on the wall clock; a delay of 60000 fires one
        // minute later. Periodic ones repeat inexactly every delay ms.
        long triggerTime = System.currentTimeMillis() + delay;
        if(e.mode == RepeatMode.ONE_TIME) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, e.pendingIntent);
        } else if(e.mode == RepeatMode.PERIODIC) {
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
        // A negative index means the entry was already removed. Unregistering only then avoids a
        // second unregisterReceiver, which throws.
        int index = entries.indexOfValue(e);
        if (index >= 0) {
            entries.delete(entries.keyAt(index));
        }

        if (entries.size() == 0 && index >= 0) {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Static and synchronized, so ids are unique across instances and are never reused.
     */
    private static synchronized int allocateRequestCode() {
        return nextRequestCode++;
    }
}
