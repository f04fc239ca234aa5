package com.google.android.play.core.install;

/**
 * Stand-in for Play's in-app update install listener (play-core app-update): told when a download
 * or install changes state, which never happens here.
 */
public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
