package component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/** The scope of component.ComponentBuilder: one instance for each start of the upload service. */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface PerService {
}
