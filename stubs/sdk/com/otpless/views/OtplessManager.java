package com.otpless.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.otpless.dto.OtplessResponse;

/**
 * Stand-in for the OTPless SDK's WhatsApp sign-in (not served by the registries here, and it needs
 * WhatsApp and OTPless's servers): starting a sign-in answers at once that it is not available,
 * and no redirect ever carries a signed-in user.
 */
public final class OtplessManager {

    /** Receives the sign-in result. */
    public interface Callback {
        void onResult(OtplessResponse response);
    }

    private static Callback callback;
    private static String redirectUrl;

    private OtplessManager() {
    }

    /** Keeps the callback that start answers to. */
    public static void init(Activity activity, Callback callback) {
        OtplessManager.callback = callback;
    }

    public static void setRedirectUrl(String url) {
        redirectUrl = url;
    }

    public static String getRedirectUrl() {
        return redirectUrl;
    }

    /** Would open WhatsApp at the sign-in link; here it answers that the sign-in is not available. */
    public static void start(Activity activity, Uri loginUri) {
        if (callback != null) {
            callback.onResult(new OtplessResponse(null, "WhatsApp sign-in is not available"));
        }
    }

    /** Whether the SDK's own screen took the back press: it shows none. */
    public static boolean onBackPressed(Activity activity) {
        return false;
    }

    /** Checks whether an intent is the sign-in redirect: none is here, so it never answers. */
    public static void verifyIntent(Activity activity, Intent intent, Callback callback) {
    }
}
