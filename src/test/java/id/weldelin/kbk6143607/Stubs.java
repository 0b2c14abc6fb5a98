/*
 * Helpers for the Splash tests. startBackend starts a Backend, points the app at it through the
 * server.url system property and clears the static ApiClient and LocalBroadcastManager instances,
 * so each test's application gets new ones; it must run before any activity is built. offline and
 * online move that property. signIn and deliverPushes put a session or push messages into the app.
 * await pumps the main looper until a condition holds.
 */
package id.weldelin.kbk6143607;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util.ApiClient;
import backend.Backend;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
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
        // a new test application: the client and the broadcast manager are made again for it (no
        // receiver of an earlier test's screens), and Picasso gets its provider, which Robolectric
        // does not create from the manifest
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return backend;
    }

    /** The app's requests fail as without a network (nothing listens there) until online() points them back. */
    public static void offline() throws IOException {
        // A socket on port 0 gets a free port from the system; closing it at once leaves no
        // listener there, so the app's connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    public static void online(Backend backend) {
        System.setProperty("server.url", backend.url());
    }

    /**
     * Polls every 10 ms for up to 20 s. Each round wakes Ion, runs the main looper and then tests
     * the condition, so a condition that is already true still costs one round. A timeout throws
     * AssertionError, which fails the test.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Ion's AsyncServer can miss a wake-up and sleep in select() with a request queued
            // (koush/AndroidAsync#674); a post wakes it, so a download the app started goes on
            Ion.getDefault(RuntimeEnvironment.getApplication()).getServer().post(() -> { });
            // idle() runs only the tasks due now and does not move the clock, so delayed posts
            // need idleFor, as SplashTest uses.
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

    /** The app holds a session of this seed user, as after signing in. */
    public static void signIn(Backend backend, String idUser) throws Exception {
        JSONObject user = backend.user(idUser);
        HashMap<String, String> session = new HashMap<>();
        session.put("id_user", idUser);
        session.put("username", user.getString("username"));
        session.put("nama", user.getString("nama"));
        session.put("level", user.getString("level"));
        session.put("url_foto", "");
        // A token the backend's sessions map to this user, so the app's requests carrying it count
        // as this user's.
        session.put("token", backend.newSession(idUser));
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).saveUserSession(session);
    }

    /** Hands the user's waiting push messages to the app's MessagingService, as the push host would. */
    public static void deliverPushes(Backend backend, String idUser) throws Exception {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        for (JSONObject data : backend.takePushes(idUser)) {
            // The builder's argument is the message's to address; only the data map is filled in.
            RemoteMessage.Builder message = new RemoteMessage.Builder("app");
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.addData(key, data.getString(key));
            }
            // Called directly on the test thread, one message at a time, in the order takePushes
            // returns them.
            service.onMessageReceived(message.build());
        }
    }
}
