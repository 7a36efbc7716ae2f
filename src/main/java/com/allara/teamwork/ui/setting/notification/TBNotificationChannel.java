package com.allara.teamwork.ui.setting.notification;

/**
 * The app's own record of one notification channel (message, group or system), stored as JSON in
 * SessionStore. The id is the baseId plus " " plus the version, and is also the id of the Android
 * channel, because a channel's sound, vibration and importance can only change by making a new one.
 * importance: 0 default, 1 high (popup), 2 low, 3 min. vibrateMode: 0 vibrate, 1 no vibration.
 * An empty or null sound means silent.
 */
public class TBNotificationChannel {

    private String id;
    private String baseId;
    private int version;
    private int importance;
    private int vibrateMode;
    private int color;
    private String sound;

    public TBNotificationChannel(String id, String baseId, int version, int importance, int vibrateMode, int color, String sound) {
        this.id = id;
        this.baseId = baseId;
        this.version = version;
        this.importance = importance;
        this.vibrateMode = vibrateMode;
        this.color = color;
        this.sound = sound;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBaseId() {
        return baseId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public int getVibrateMode() {
        return vibrateMode;
    }

    public void setVibrateMode(int vibrateMode) {
        this.vibrateMode = vibrateMode;
    }

    public int getColor() {
        return color;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
