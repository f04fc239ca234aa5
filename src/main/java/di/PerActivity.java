package di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/** The scope of di.ActivityComponent: one instance for each screen. */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface PerActivity {
}
