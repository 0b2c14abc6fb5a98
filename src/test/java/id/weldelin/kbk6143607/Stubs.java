package id.weldelin.kbk6143607;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util.ApiClient;
import backend.Backend;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test support: the backend stand-in started in-process on a free port, the app pointed at it
 * through server.url, and a wait that runs the main looper until the app's answer has arrived.
 */
public final class Stubs {

    private Stubs() {
    }

    public static Backend startBackend() throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty("server.url", backend.url());
        // a new test application: the client is made again for it
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return backend;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
