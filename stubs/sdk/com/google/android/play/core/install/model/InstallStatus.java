package com.google.android.play.core.install.model;

/** Stand-in for Play's install status values (play-core app-update), with Play's values. */
public final class InstallStatus {
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADED = 11;

    private InstallStatus() {
    }
}
