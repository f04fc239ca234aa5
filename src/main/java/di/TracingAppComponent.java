package di;

import javax.inject.Singleton;

import co.valmera.app.ValmeraApplication;
import dagger.Component;
import common.ViewModelFactory;
import modules.ApplicationModule;
import modules.ViewModelModule;

/**
 * The application's Dagger component: it fills the Application's injected helpers and creates
 * the view models.
 */
@Singleton
@Component(modules = {ApplicationModule.class, ViewModelModule.class})
public interface TracingAppComponent {

    void inject(ValmeraApplication application);

    ViewModelFactory viewModelFactory();

    // What the activity component (di.ActivityComponent) takes from the application.
    api.ApiService dataManager();

    schedulers.SchedulerProvider schedulerProvider();

    io.reactivex.disposables.CompositeDisposable compositeDisposable();
}
