package androidx.camera.camera2;

import android.util.Log;

import androidx.camera.core.CameraXConfig;

/** Stand-in for CameraX's Camera2 default configuration (not served by the registries here). */
public final class Camera2Config {

    public static CameraXConfig defaultConfig() {
        return new CameraXConfig.Builder().setMinimumLoggingLevel(Log.DEBUG).build();
    }
}
