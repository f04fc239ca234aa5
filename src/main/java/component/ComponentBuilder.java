package component;

import co.valmera.app.ui.common.attachment.AttachmentUploadService;
import dagger.Component;
import di.TracingAppComponent;
import module.UploadServiceModule;

/** The Dagger component of the attachment upload service, on top of the application's component. */
@PerService
@Component(dependencies = TracingAppComponent.class, modules = UploadServiceModule.class)
public interface ComponentBuilder {

    void inject(AttachmentUploadService service);

    @Component.Builder
    interface Builder {
        Builder uploadServiceModule(UploadServiceModule module);

        Builder applicationComponent(TracingAppComponent component);

        ComponentBuilder build();
    }
}
