/*
 * Keeps ValmeraApplication's isActive flag in step with the lifecycle it observes: onStart sets it
 * true and onStop sets it false, so the shared application instance tells other code whether the
 * app is in the foreground.
 */
package co.valmera.app;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import api.ApiService;

/** Follows the whole app moving to the foreground and the background. */
public class AppLifecycleObserver implements DefaultLifecycleObserver {

    private final ApiService dataManager;

    public AppLifecycleObserver(ApiService dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        ValmeraApplication.getInstance().isActive = true;
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        ValmeraApplication.getInstance().isActive = false;
    }
}
