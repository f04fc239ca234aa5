package com.truecaller.android.sdk;

/**
 * Stand-in for the Truecaller SDK's sign-in callback (the Truecaller SDK is not served by the
 * registries here). The stand-in SDK only ever calls onFailureProfileShared.
 */
public interface ITrueCallback {
    void onSuccessProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError trueError);

    void onVerificationRequired(TrueError trueError);
}
