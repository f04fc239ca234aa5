package com.google.android.play.core.install.model;

/** Stand-in for Play's in-app update types (play-core app-update), with Play's values. */
public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
