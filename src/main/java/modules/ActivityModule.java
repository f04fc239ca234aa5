package modules;

import androidx.appcompat.app.AppCompatActivity;

import dagger.Module;
import dagger.Provides;

/** Provides the screen that di.ActivityComponent is built for. */
@Module
public class ActivityModule {

    private final AppCompatActivity activity;

    public ActivityModule(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Provides
    AppCompatActivity provideActivity() {
        return activity;
    }
}
