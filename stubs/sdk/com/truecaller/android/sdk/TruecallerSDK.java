package com.truecaller.android.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Truecaller SDK (not served by the registries here, and it needs the Truecaller
 * app on the device): it is never usable, and asking it for a profile answers that Truecaller is
 * not installed.
 */
public final class TruecallerSDK {
    private static TruecallerSDK instance;
    private final TruecallerSdkScope scope;

    private TruecallerSDK(TruecallerSdkScope scope) {
        this.scope = scope;
    }

    public static void init(TruecallerSdkScope scope) {
        instance = new TruecallerSDK(scope);
    }

    public static TruecallerSDK getInstance() {
        if (instance == null) throw new RuntimeException("Call TruecallerSDK.init first");
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    /** Whether Truecaller can share a profile here: never. */
    public boolean isUsable() {
        return false;
    }

    public void getUserProfile(Activity activity) {
        scope.callback.onFailureProfileShared(new TrueError(TrueError.ERROR_TYPE_TRUECALLER_NOT_INSTALLED));
    }

    /** Truecaller's screen never opens here, so no result is ever its own. */
    public boolean onActivityResultObtained(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
