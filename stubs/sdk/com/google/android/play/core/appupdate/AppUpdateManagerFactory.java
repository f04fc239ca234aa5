package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play's in-app update factory (play-core app-update; it asks the Play Store, which
 * is not on the device here): its manager always answers that no update is available, so no update
 * flow starts and no install completes.
 */
public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new NoUpdateManager(context.getPackageName());
    }

    private static final class NoUpdateManager implements AppUpdateManager {
        private final String packageName;
        private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

        NoUpdateManager(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            return Tasks.forResult(new AppUpdateInfo(packageName));
        }

        @Override
        public void registerListener(InstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(InstallStateUpdatedListener listener) {
            listeners.remove(listener);
        }

        /** There is no downloaded update to install. */
        @Override
        public Task<Void> completeUpdate() {
            return Tasks.forException(new IllegalStateException("No downloaded update to install"));
        }

        /** No update is available, so no flow starts. */
        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                                int requestCode) {
            return false;
        }
    }
}
