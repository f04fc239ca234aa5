package schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The RxJava schedulers that presenters and managers run their work on. */
@Singleton
public class SchedulerProvider {

    @Inject
    public SchedulerProvider() {
    }
}
