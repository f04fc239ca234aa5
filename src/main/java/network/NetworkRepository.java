package network;

import javax.inject.Inject;
import javax.inject.Singleton;

import cache.DataCache;

/** Process-wide access to the device's network state. */
@Singleton
public class NetworkRepository {

    @Inject
    public NetworkRepository() {
    }

    /** Drops what was fetched over the network for the signed-in user (on sign out). */
    public void reset() {
        DataCache.clear();
    }
}
