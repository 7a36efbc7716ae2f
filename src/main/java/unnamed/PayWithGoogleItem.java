package unnamed;

/**
 * Billing row of the Google Pay switch: shown only when Google Pay is available, checked when the
 * user turned it on.
 */
public final class PayWithGoogleItem extends BillingBaseItem {
    private boolean isEnabled;
    private boolean isAvailable;
    private boolean isShowSetting;

    public final boolean isEnabled() {
        return isEnabled;
    }

    public final void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public final boolean isAvailable() {
        return isAvailable;
    }

    public final void setAvailable(boolean available) {
        isAvailable = available;
    }

    public final boolean isShowSetting() {
        return isShowSetting;
    }

    public final void setShowSetting(boolean showSetting) {
        isShowSetting = showSetting;
    }
}
