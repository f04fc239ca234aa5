package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in for Google Play services' hint picker look (play-services-auth): whether it shows a
 * cancel button.
 */
public final class CredentialPickerConfig {
    private final boolean showCancelButton;

    private CredentialPickerConfig(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    public boolean shouldShowCancelButton() {
        return showCancelButton;
    }

    /** Builds a picker config. */
    public static final class Builder {
        private boolean showCancelButton;

        public Builder setShowCancelButton(boolean showCancelButton) {
            this.showCancelButton = showCancelButton;
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig(showCancelButton);
        }
    }
}
