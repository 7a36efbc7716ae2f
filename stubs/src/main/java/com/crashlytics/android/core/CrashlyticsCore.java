/*
 * Stand-in for the crash-reporting library's core kit (com.crashlytics.android.core), which no
 * package registry serves. It keeps only the members the app calls: the builder and its
 * "disabled" switch. Nothing is sent anywhere.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static class Builder {
        private boolean disabled = false;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
