package com.allara.teamwork.ui.profile;

/**
 * A picture chosen for a profile or group logo: a content URI or a path to a local file.
 */
public class ProfileValue {

    public enum ValueType {
        URI,
        FILE
    }

    public final String value;
    public final ValueType type;

    public ProfileValue(String value, ValueType type) {
        this.value = value;
        this.type = type;
    }
}
