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

    @Provides
    settingsmvp.SettingsPresenter<settingsmvp.SettingsView> provideSettingsPresenter(
            settingsmvp.SettingsPresenterImpl<settingsmvp.SettingsView> presenter) {
        return presenter;
    }

    @Provides
    profilemvp.ProfilePresenter<profilemvp.ProfileView> provideProfilePresenter(
            profilemvp.ProfilePresenterImpl<profilemvp.ProfileView> presenter) {
        return presenter;
    }
}
