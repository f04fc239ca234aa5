package network;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Process-wide access to the device's network state. */
@Singleton
public class NetworkRepository {

    @Inject
    public NetworkRepository() {
    }
}
