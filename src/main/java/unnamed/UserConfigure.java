/*
 * Holds the user's push-notification settings: an off switch, a sound name, a text-preview flag
 * and a map from group id to a long value. The fields are public and also wrapped by getters and
 * setters, so code may change them either way.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.HashMap;

public class UserConfigure {

    @SerializedName("pushDisable")
    public boolean pushDisable;
    @SerializedName("pushSound")
    public String pushSound;
    @SerializedName("pushTextPreview")
    public boolean pushTextPreview;
    @SerializedName("pushDisabledGroupMapping")
    public HashMap<Integer, Long> pushDisabledGroupMapping;

    /**
     * Starts with an empty map so sync code can put and remove entries without a null check; the
     * booleans default to false and pushSound to null.
     */
    public UserConfigure() {
        this.pushDisabledGroupMapping = new HashMap<>();
    }
    /**
     * Keeps the given map reference; passing null makes later map edits throw.
     */
    public UserConfigure(boolean pushDisable, String pushSound, boolean pushTextPreview, HashMap<Integer, Long> pushDisabledGroupMapping) {
        this.pushDisable = pushDisable;
        this.pushSound = pushSound;
        this.pushTextPreview = pushTextPreview;
        this.pushDisabledGroupMapping = pushDisabledGroupMapping;
    }
    public boolean isPushDisable() {
        return pushDisable;
    }

    public void setPushDisable(boolean pushDisable) {
        this.pushDisable = pushDisable;
    }

    public String getPushSound() {
        return pushSound;
    }

    public void setPushSound(String pushSound) {
        this.pushSound = pushSound;
    }

    public boolean isPushTextPreview() {
        return pushTextPreview;
    }

    public void setPushTextPreview(boolean pushTextPreview) {
        this.pushTextPreview = pushTextPreview;
    }

    public HashMap<Integer, Long> getPushDisabledGroupMapping() {
        return pushDisabledGroupMapping;
    }

    public void setPushDisabledGroupMapping(HashMap<Integer, Long> pushDisabledGroupMapping) {
        this.pushDisabledGroupMapping = pushDisabledGroupMapping;
    }
}
