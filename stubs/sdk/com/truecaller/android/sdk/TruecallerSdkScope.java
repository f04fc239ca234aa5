package com.truecaller.android.sdk;

import android.content.Context;

/**
 * Stand-in for the Truecaller SDK's configuration (the Truecaller SDK is not served by the
 * registries here): it keeps the callback; the look-and-feel options are accepted and unused.
 */
public class TruecallerSdkScope {
    final ITrueCallback callback;

    private TruecallerSdkScope(ITrueCallback callback) {
        this.callback = callback;
    }

    /** Builds a scope for a context and the callback that receives the sign-in result. */
    public static class Builder {
        private final ITrueCallback callback;

        public Builder(Context context, ITrueCallback callback) {
            this.callback = callback;
        }

        public Builder consentMode(int consentMode) {
            return this;
        }

        public Builder loginTextPrefix(int loginTextPrefix) {
            return this;
        }

        public Builder loginTextSuffix(int loginTextSuffix) {
            return this;
        }

        public Builder ctaTextPrefix(int ctaTextPrefix) {
            return this;
        }

        public Builder buttonShapeOptions(int buttonShapeOptions) {
            return this;
        }

        public Builder footerType(int footerType) {
            return this;
        }

        public Builder consentTitleOption(int consentTitleOption) {
            return this;
        }

        public Builder sdkOptions(int sdkOptions) {
            return this;
        }

        public TruecallerSdkScope build() {
            return new TruecallerSdkScope(callback);
        }
    }
}
