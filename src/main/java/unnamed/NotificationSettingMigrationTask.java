/*
 * Moves legacy notification preferences from the "SessionData" preferences file into the three
 * stored notification channels: message, group and system. doMigration loads each channel from
 * SessionStore and passes it to migrateNotificationChannel. That method applies the shared popup
 * and vibration flags plus the channel's own sound key, replaces the channel under a new versioned
 * id, saves it back and recreates it. Only after all three succeed does removeOldKeys delete the
 * legacy keys, so a failure part-way leaves them in place.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.allara.teamwork.migration.adhoc.MigrationTask;
import com.allara.teamwork.migration.adhoc.MigrationTaskListener;
import com.allara.teamwork.ui.setting.notification.TBNotificationChannel;
import com.allara.teamwork.ui.setting.notification.TBNotificationChannelHelper;

import kotlin.jvm.internal.Intrinsics;

/**
 * Used to migrate notification settings
 */
public final class NotificationSettingMigrationTask extends MigrationTask {
    /**
     * Instantiates a new Notification setting migration task.
     *
     * @param versionCode the version
     * @param applicationContext the context
     * @param callback the callback
     */
    public NotificationSettingMigrationTask(int versionCode, @NonNull Context applicationContext, @NonNull MigrationTaskListener callback) {
        super(versionCode, applicationContext, callback);
        Intrinsics.checkParameterIsNotNull(applicationContext, "applicationContext");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // These are the preference file name and the keys that are read and later removed; they
        // are set per instance rather than held as static constants.
        TAG = "NotificationSettingMigrationTask";
        SESSION_DATA = "SessionData";
        NOTIFICATION_SETTING_POPUP = "NOTIFICATION_SETTING_POPUP";
        NOTIFICATION_SETTING_VIBRATION = "NOTIFICATION_SETTING_VIBRATION";
        NOTIFICATION_SETTING_NEW_MESSAGE_SOUND_URI = "NOTIFICATION_SETTING_NEW_MESSAGE_SOUND_URI";
        NOTIFICATION_SETTING_GROUP_MESSAGE_SOUND_URI = "NOTIFICATION_SETTING_GROUP_MESSAGE_SOUND_URI";
        NOTIFICATION_SETTING_SYSTEM_MESSAGE_SOUND_URI = "NOTIFICATION_SETTING_SYSTEM_MESSAGE_SOUND_URI";
    }

    private final void migrateNotificationChannel(@NonNull TBNotificationChannel tbChannel, @NonNull String soundKey, int channelType) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = this.context.getSharedPreferences(SESSION_DATA, 0);
        if(preferences.contains(NOTIFICATION_SETTING_POPUP)) {
            DebugLog.logInfo(TAG, "sharedPreferences contains Key - NOTIFICATION_SETTING_POPUP");
            // A stored popup flag maps true to importance 1 and false to 0; with no stored key the
            // channel keeps its current importance.
            tbChannel.setImportance(preferences.getBoolean(NOTIFICATION_SETTING_POPUP, true)?1:0);
        }

        if(preferences.contains(NOTIFICATION_SETTING_VIBRATION)) {
            DebugLog.logInfo(TAG, "sharedPreferences contains Key - NOTIFICATION_SETTING_VIBRATION");
            // Vibration maps the other way round from popup: true gives vibrate mode 0 and false
            // gives 1.
            tbChannel.setVibrateMode(preferences.getBoolean(NOTIFICATION_SETTING_VIBRATION, true)?0:1);
        }

        // Stays null when the channel's sound key is absent, so the sound is always overwritten,
        // with null in that case.
        String soundUriString = (String)null;
        if(preferences.contains(soundKey)) {
            DebugLog.logInfo(TAG, "sharedPreferences contains Key - " + soundKey);
            soundUriString = preferences.getString(soundKey, (String)null);
        }

        tbChannel.setSound(soundUriString);
        TBNotificationChannelHelper tbNotificationHelper = TBNotificationChannelHelper.INSTANCE;
        Context appContext = this.context;
        Intrinsics.checkExpressionValueIsNotNull(appContext, "applicationContext");
        // Deletion uses the id the channel has now, before it is replaced below, because the old
        // id is not kept anywhere afterwards.
        tbNotificationHelper.deleteChannel(appContext, tbChannel.getId());
        tbChannel.setVersion(tbChannel.getVersion() + 1);
        // For example, base id "message" at version 2 moves to version 3 with id "message 3", so
        // the recreated channel never reuses the deleted id.
        tbChannel.setId(tbChannel.getBaseId() + " " + tbChannel.getVersion());
        String channelDescription = "";

        // Types 0, 1 and 2 match the calls in doMigration; any other value leaves the description
        // empty and does not save the channel back to SessionStore.
        switch(channelType) {
            case 0:
                channelDescription = this.context.getString(R.string.Notification_Message_Channel);
                Intrinsics.checkExpressionValueIsNotNull(channelDescription, "applicationContext.getSt\u2026fication_Message_Channel)");
                SessionStore.setNotificationMessageChannel(this.context, tbChannel);
                break;
            case 1:
                channelDescription = this.context.getString(R.string.Notification_Group_Channel);
                Intrinsics.checkExpressionValueIsNotNull(channelDescription, "applicationContext.getSt\u2026tification_Group_Channel)");
                SessionStore.setNotificationGroupChannel(this.context, tbChannel);
                break;
            case 2:
                channelDescription = this.context.getString(R.string.Notification_System_Channel);
                Intrinsics.checkExpressionValueIsNotNull(channelDescription, "applicationContext.getSt\u2026ification_System_Channel)");
                SessionStore.setNotificationSystemChannel(this.context, tbChannel);
        }

        // The channel is created with the updated id and settings after its stored copy has been
        // saved.
        tbNotificationHelper.createChannel(appContext, tbChannel, channelDescription);
    }

    /**
     * Do migration.
     */
    @Override
    public void doMigration() {
        // One try block covers all three channels, so an exception in any of them skips the rest
        // and removeOldKeys, and is only printed.
        try {
            TBNotificationChannel messageChannel = SessionStore.getNotificationMessageChannel(this.context);
            Intrinsics.checkExpressionValueIsNotNull(messageChannel, "SessionData.getNotificat\u2026annel(applicationContext)");
            this.migrateNotificationChannel(messageChannel, NOTIFICATION_SETTING_NEW_MESSAGE_SOUND_URI, 0);
            TBNotificationChannel groupChannel = SessionStore.getNotificationGroupChannel(this.context);
            Intrinsics.checkExpressionValueIsNotNull(groupChannel, "SessionData.getNotificat\u2026annel(applicationContext)");
            this.migrateNotificationChannel(groupChannel, NOTIFICATION_SETTING_GROUP_MESSAGE_SOUND_URI, 1);
            TBNotificationChannel systemChannel = SessionStore.getNotificationSystemChannel(this.context);
            Intrinsics.checkExpressionValueIsNotNull(systemChannel, "SessionData.getNotificat\u2026annel(applicationContext)");
            this.migrateNotificationChannel(systemChannel, NOTIFICATION_SETTING_SYSTEM_MESSAGE_SOUND_URI, 2);
            // Runs last because every migrateNotificationChannel call reads the shared popup and
            // vibration keys.
            this.removeOldKeys();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void removeOldKeys() {
        SharedPreferences preferences = this.context.getSharedPreferences(SESSION_DATA, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(NOTIFICATION_SETTING_POPUP);
        editor.remove(NOTIFICATION_SETTING_VIBRATION);
        editor.remove(NOTIFICATION_SETTING_NEW_MESSAGE_SOUND_URI);
        editor.remove(NOTIFICATION_SETTING_GROUP_MESSAGE_SOUND_URI);
        editor.remove(NOTIFICATION_SETTING_SYSTEM_MESSAGE_SOUND_URI);
        // apply writes to disk asynchronously, while the removals take effect in memory at once.
        editor.apply();
    }

    private final String TAG;
    private final String SESSION_DATA;
    private final String NOTIFICATION_SETTING_POPUP;
    private final String NOTIFICATION_SETTING_VIBRATION;
    private final String NOTIFICATION_SETTING_NEW_MESSAGE_SOUND_URI;
    private final String NOTIFICATION_SETTING_GROUP_MESSAGE_SOUND_URI;
    private final String NOTIFICATION_SETTING_SYSTEM_MESSAGE_SOUND_URI;
}
