package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API key (play-services-base; the phone-number hint it serves
 * needs Google Play services on the device, which is not here): names an API by its name.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
