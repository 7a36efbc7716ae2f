package unnamed;

/**
 * Chat list row holding one boolean flag, false until setEnabled changes it.
 */
public class FlagRowData extends ChatRowData {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
