/*
 * Builds and holds a hint request as plain fields; the library's HintRequest is also parcelable,
 * which this one is not.
 */
package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in for Google Play services' hint request (play-services-auth): what to offer the user to
 * pick, a phone number or an email of the given account types.
 */
public final class HintRequest {
    private final CredentialPickerConfig hintPickerConfig;
    private final boolean phoneNumberIdentifierSupported;
    private final boolean emailAddressIdentifierSupported;
    private final String[] accountTypes;

    private HintRequest(Builder builder) {
        hintPickerConfig = builder.hintPickerConfig;
        phoneNumberIdentifierSupported = builder.phoneNumberIdentifierSupported;
        emailAddressIdentifierSupported = builder.emailAddressIdentifierSupported;
        accountTypes = builder.accountTypes;
    }

    public CredentialPickerConfig getHintPickerConfig() {
        return hintPickerConfig;
    }

    public boolean isPhoneNumberIdentifierSupported() {
        return phoneNumberIdentifierSupported;
    }

    public boolean isEmailAddressIdentifierSupported() {
        return emailAddressIdentifierSupported;
    }

    public String[] getAccountTypes() {
        return accountTypes;
    }

    /** Builds a hint request. */
    public static final class Builder {
        private CredentialPickerConfig hintPickerConfig;
        private boolean phoneNumberIdentifierSupported;
        private boolean emailAddressIdentifierSupported;
        private String[] accountTypes = new String[0];

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            hintPickerConfig = config;
            return this;
        }

        public Builder setPhoneNumberIdentifierSupported(boolean supported) {
            phoneNumberIdentifierSupported = supported;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            emailAddressIdentifierSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes;
            return this;
        }

        public HintRequest build() {
            return new HintRequest(this);
        }
    }
}
