package androidx.camera.core;

/**
 * Stand-in for CameraX's configuration (androidx.camera, not served by the registries here):
 * the members that the Application calls, holding the minimum logging level.
 */
public final class CameraXConfig {

    public interface Provider {
        CameraXConfig getCameraXConfig();
    }

    private final int minimumLoggingLevel;

    CameraXConfig(int minimumLoggingLevel) {
        this.minimumLoggingLevel = minimumLoggingLevel;
    }

    public static final class Builder {
        private int minimumLoggingLevel;

        public static Builder fromConfig(CameraXConfig config) {
            Builder builder = new Builder();
            builder.minimumLoggingLevel = config.minimumLoggingLevel;
            return builder;
        }

        public Builder setMinimumLoggingLevel(int level) {
            minimumLoggingLevel = level;
            return this;
        }

        public CameraXConfig build() {
            return new CameraXConfig(minimumLoggingLevel);
        }
    }
}
