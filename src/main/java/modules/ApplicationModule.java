package modules;

import android.app.Application;
import android.content.Context;

import javax.inject.Singleton;

import api.ApiService;
import api.AppDataManager;
import dagger.Module;
import dagger.Provides;

/** Provides the application context and the one data manager. */
@Module
public class ApplicationModule {

    private final Application application;

    public ApplicationModule(Application application) {
        this.application = application;
    }

    @Provides
    Context provideContext() {
        return application;
    }

    @Provides
    @Singleton
    ApiService provideDataManager(AppDataManager dataManager) {
        return dataManager;
    }
}
