/*
 * Checks that the ApiClient instance shared across the application posts a form to the stub
 * backend. The parsed JSON answer must come back to the callback on the main thread. Both
 * callbacks store the answer in an AtomicReference, so the test can poll until either one fires
 * and then read it from the test thread.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import id.weldelin.kbk6143607.Stubs;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void postReachesTheBackendThroughServerUrlAndAnswersOnTheMainThread() throws Exception {
        ApiClient client = ApiClient.getInstance(RuntimeEnvironment.getApplication());
        final AtomicReference<JSONObject> answer = new AtomicReference<>();
        final AtomicReference<Boolean> onMainThread = new AtomicReference<>();
        // Form fields of the app version check: os, kode and versi.
        FormBody body = new FormBody.Builder().add("os", "ANDROID").add("kode", "device").add("versi", "31").build();

        // setUp signs no one in, yet this request is expected to succeed.
        client.post("https://books.example/api/wl/checkAppVersion", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Checked inside the callback, because the thread can only be seen while it runs.
                onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
                answer.set(response);
            }

            @Override
            public void onFailure(JSONObject response) {
                answer.set(response);
            }
        }, null);
        Stubs.await(() -> answer.get() != null);

        assertEquals(200, answer.get().getInt("code"));
        assertEquals("1", answer.get().getString("id_tipe"));
        // onMainThread stays null if onFailure ran, and unboxing that null in assertTrue would
        // throw.
        assertTrue(onMainThread.get());
    }
}
