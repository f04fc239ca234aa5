package com.truecaller.android.sdk;

/**
 * Stand-in for the Truecaller SDK's error (the Truecaller SDK is not served by the registries
 * here): why a profile could not be shared.
 */
public class TrueError {
    /** Truecaller is not installed on this device, so no profile can be shared. */
    public static final int ERROR_TYPE_TRUECALLER_NOT_INSTALLED = 11;

    private final int errorType;

    public TrueError(int errorType) {
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
