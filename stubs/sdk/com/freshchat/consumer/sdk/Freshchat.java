package com.freshchat.consumer.sdk;

import android.content.Context;

/**
 * Stand-in for Freshchat's support-chat SDK (not served by the registries here): it keeps the
 * push token that it is given and forgets it when the user is reset; it talks to no service.
 */
public final class Freshchat {

    private static Freshchat instance;
    private String pushRegistrationToken;

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) instance = new Freshchat();
        return instance;
    }

    public void setPushRegistrationToken(String token) {
        pushRegistrationToken = token;
    }

    public static synchronized void resetUser(Context context) {
        if (instance != null) instance.pushRegistrationToken = null;
    }
}
