/*
 * A Dagger module built with the activity it provides. Each other method binds an implementation,
 * which Dagger builds and injects, to the interface type that a screen asks for, so those screens
 * depend only on the interface.
 */
package modules;

import androidx.appcompat.app.AppCompatActivity;

import students.PresenterHolder;
import students.StudentsPresenter;
import students.StudentsView;
import co.valmera.app.ui.common.chatV2.options.CategoryPresenter;
import co.valmera.app.ui.common.chatV2.options.CategoryPresenterImpl;
import dagger.Module;
import dagger.Provides;
import settingsmvp.SettingsPresenter;
import settingsmvp.SettingsPresenterImpl;
import settingsmvp.SettingsView;
import views.CategoryView;

/**
 * Provides the screen that di.ActivityComponent is built for, and the presenters of its screens
 * (each interface by its implementation).
 */
@Module
public class ActivityModule {

    /**
     * Supplied when the module is built; provideActivity hands out this same instance.
     */
    private final AppCompatActivity activity;

    public ActivityModule(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Provides
    AppCompatActivity provideActivity() {
        return activity;
    }

    @Provides
    CategoryPresenter<CategoryView> provideCategoryPresenter(CategoryPresenterImpl<CategoryView> presenter) {
        return presenter;
    }

    @Provides
    SettingsPresenter<SettingsView> provideSettingsPresenter(SettingsPresenterImpl<SettingsView> presenter) {
        return presenter;
    }

    @Provides
    PresenterHolder<StudentsView> provideStudentsPresenter(StudentsPresenter<StudentsView> presenter) {
        // StudentsPresenter is exposed under the PresenterHolder type.
        return presenter;
    }

    @Provides
    profilemvp.ProfilePresenter<profilemvp.ProfileView> provideProfilePresenter(
            profilemvp.ProfilePresenterImpl<profilemvp.ProfileView> presenter) {
        return presenter;
    }

    @Provides
    createevent.MvpPresenter<createevent.CreateEventView> provideCreateEventPresenter(createevent.CreateEventPresenter<createevent.CreateEventView> presenter) {
        return presenter;
    }

    // ---- coupons

    @Provides
    pickers.DatePickerFragment provideDatePickerFragment() {
        // Unscoped, so each injection gets a new DatePickerFragment rather than a shared one.
        return new pickers.DatePickerFragment();
    }

    // ---- recharge and pay

    @Provides
    recharge.MvpPresenter<recharge.SmsRechargeView> provideSmsRechargePresenter(
            recharge.SmsRechargePresenter<recharge.SmsRechargeView> presenter) {
        return presenter;
    }

    @Provides
    mvp.DetachablePresenter<mvp.BaseMvpView> provideOnlinePayPresenter(
            co.valmera.app.ui.base.BasePresenter<mvp.BaseMvpView> presenter) {
        // The plain BasePresenter is provided as the DetachablePresenter of BaseMvpView that
        // provideOnlinePayPresenter names.
        return presenter;
    }
}
