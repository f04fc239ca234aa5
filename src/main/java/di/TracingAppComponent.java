package di;

import javax.inject.Singleton;

import co.valmera.app.ValmeraApplication;
import dagger.Component;
import modules.ApplicationModule;

/** The application's Dagger component: it fills the Application's injected helpers. */
@Singleton
@Component(modules = ApplicationModule.class)
public interface TracingAppComponent {

    void inject(ValmeraApplication application);
}
