/*
 * Holds a user's id, name, avatar URL, email, role, template and variable maps, config and enabled
 * flag, with accessors for most of them. fillPlaceholders swaps «key» markers in a text for values
 * from the variables map.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A user record as persisted in SessionRestorer. Field names must stay stable because records are
 * parsed from stored JSON.
 */
public class UserProfile {
    private int userId;
    private String name;
    private String avatarUrl;
    private String email;
    private int role;
    private HashMap<String, String> templates;
    private HashMap<String, String> variables;
    private UserConfigure config;
    private boolean enabled;

    public UserProfile(int userId, String name, String avatarUrl, String email, int role, HashMap<String, String> templates, HashMap<String, String> variables, UserConfigure config, boolean enabled) {
        this.userId = userId;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.email = email;
        this.role = role;
        this.templates = templates;
        this.variables = variables;
        this.config = config;
        this.enabled = enabled;
    }

    public int getUserId() {
        return userId;
    }
    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public HashMap<String, String> getVariables() { return variables; }
    public void setVariables(HashMap<String, String> variables) { this.variables = variables; }

    public HashMap<String, String> getTemplates() { return templates; }
    public void setTemplates(HashMap<String, String> templates) { this.templates = templates; }

    public UserConfigure getConfig() {
        return config;
    }

    public void setConfig(UserConfigure config) {
        this.config = config;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns null for null or empty text, and for text whose placeholders all miss the variables
     * map. Otherwise it returns the text with every placeholder replaced, and missing keys become
     * "". For example, with name=Ann, "Hi «name» «x»" gives "Hi Ann ", while "«x»" alone gives
     * null.
     */
    public String fillPlaceholders (String text) {
        if (TextUtils.isEmpty(text)) return null;

        // The lazy match takes the shortest span from « to the next », so "«a» and «b»" yields two
        // placeholders, not one.
        Pattern pattern = Pattern.compile("«.*?»");
        Matcher matcher = pattern.matcher(text);

        // matched records that any placeholder was seen; filled records that at least one
        // placeholder resolved.
        boolean matched = false;

        boolean filled = false;

        // The matcher scans the original text, not the rewritten copy, so inserted values are
        // never scanned for further placeholders.
        while (matcher.find()) {
            if (!matched) {
                matched = true;
            }
            String placeholder = matcher.group(0);
            String key = placeholder.replace("«", "");
            key = key.replace("»", "");

            // The variables map must be non-null once any placeholder is found.
            String value = getVariables().get(key);

            boolean valueNotNull = false;
            if (value == null) {
                value = "";
            } else {
                valueNotNull = true;
            }

            if (valueNotNull && !filled) {
                filled = true;
            }

            // The key and the value are both quoted, so regex characters, "$" or "\\" in them
            // are taken literally.
            text = text.replaceFirst(Pattern.quote("«" + key + "»"), Matcher.quoteReplacement(value));
        }
        // Text without any placeholder comes back unchanged.
        if (!matched || filled) {
            return text;
        } else {
            return null;
        }
    }
}
