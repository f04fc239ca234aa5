package com.google.android.play.core.install;

/**
 * Stand-in for Play's in-app update install state (play-core app-update; not used here, since no
 * update is ever downloaded): the install status that listeners read.
 */
public abstract class InstallState {
    public abstract int installStatus();
}
