package co.valmera.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.nio.file.Path;

import co.valmera.stub.Backend;

/** A screens test against the stand-in backend: started before each test, stopped after the screens settle. */
public abstract class BackendTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
    }

    @After
    public void stopBackend() throws Exception {
        Screens.settle();
        backend.stop();
        // The process's LocalBroadcastManager outlives the test, and this test's screens are never
        // destroyed: the next test gets a new one, without their receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
