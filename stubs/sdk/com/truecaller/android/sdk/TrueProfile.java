package com.truecaller.android.sdk;

/**
 * Stand-in for Truecaller's profile (the Truecaller SDK is not served by the registries here):
 * the fields that the app reads. The sign-in SDK stand-in never returns one.
 */
public class TrueProfile {
    public String phoneNumber;
    public String countryCode;
}
