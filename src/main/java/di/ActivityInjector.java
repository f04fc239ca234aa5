package di;

import androidx.appcompat.app.AppCompatActivity;

import co.valmera.app.ValmeraApplication;
import modules.ActivityModule;

/** The activity component of a screen that is not a BaseActivity (it builds it as BaseActivity does). */
public final class ActivityInjector {

    private ActivityInjector() {
    }

    public static ActivityComponent component(AppCompatActivity activity) {
        return DaggerActivityComponent.builder()
                .activityModule(new ActivityModule(activity))
                .appComponent(((ValmeraApplication) activity.getApplication()).getTracingComponent())
                .build();
    }
}
