package module;

import android.app.Service;

import dagger.Module;
import dagger.Provides;

/** Provides the upload service that component.ComponentBuilder is built for. */
@Module
public class UploadServiceModule {

    private final Service service;

    public UploadServiceModule(Service service) {
        this.service = service;
    }

    @Provides
    Service provideService() {
        return service;
    }
}
