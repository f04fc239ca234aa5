package image;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Loads images into views for the screens; the Application sets up the loader it uses. */
@Singleton
public class ImageLoaderHelper {

    @Inject
    public ImageLoaderHelper() {
    }
}
