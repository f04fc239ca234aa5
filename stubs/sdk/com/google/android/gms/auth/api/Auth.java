package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' sign-in entry point (play-services-auth; its phone-number and
 * email hint picker needs Google Play services on the device, which is not here): the credentials
 * API, whose hint picker is not available.
 */
public final class Auth {
    public static final Api CREDENTIALS_API = new Api("Auth.CREDENTIALS_API");

    public static final CredentialsApi CredentialsApi = (client, request) -> null;

    private Auth() {
    }
}
