/*
 * Robolectric tests of the Splash activity's start, each run against a fresh Backend that tearDown
 * stops. A test first changes the backend's data, its routes or the network. It then builds the
 * activity and uses Stubs.await to run the main looper until the app's asynchronous answer shows
 * up: a stored configuration, a new token, a dialog or a toast.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import app.util.ApiClient;
import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Looked up on every call rather than kept, so each test reads the client
     * ApiClient.getInstance gives after startBackend cleared its static instance.
     */
    private ApiClient api() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void currentVersionStoresTheConfigurationThenTheLicenceCheckRefusesAndTheAppCloses() throws Exception {
        // setup() takes the activity through create, start and resume, so the version label is
        // already set when this assert runs.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("Version 4.0.0", ((TextView) splash.findViewById(R.id.versionInfo)).getText().toString());

        // Waits on the id-card types only; the asserts after it expect the registration type,
        // occupations and donation flag to be stored by then as well.
        Stubs.await(() -> api().getIdCardTypes().size() > 0);
        assertEquals("1", api().getRegistrationType());
        assertTrue(api().getOccupations().contains("Teacher"));
        assertTrue(api().donationEnabled);

        // idleFor moves the looper's clock two seconds on, so work Splash posted with a delay
        // runs; the licence check that follows is refused with the token_invalid toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Stubs.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(splash.getString(R.string.token_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aStoredUserGetsAFreshTokenFromTheLoginCheck() throws Exception {
        String oldToken = backend.newSession("1");
        HashMap<String, String> session = new HashMap<>();
        session.put("id_user", "1");
        session.put("level", "member");
        session.put("token", oldToken);
        api().saveUserSession(session);

        Robolectric.buildActivity(Splash.class).setup();
        // The TOKEN header holds a list; its first entry changes once the login check's answer has
        // stored a new token.
        Stubs.await(() -> !oldToken.equals(api().headers.get("TOKEN").get(0)));

        String newToken = api().headers.get("TOKEN").get(0);
        assertEquals("1", backend.sessions.get(newToken));
        // The old token is gone from the backend, so the check replaced the session rather than
        // adding a second one.
        assertFalse(backend.sessions.containsKey(oldToken));
        assertTrue(api().isProfileVerified());
    }

    @Test
    public void anUnknownVersionOrNoAnswerShowsTheWarningAndOkClosesTheApp() throws Exception {
        // A version Splash does not accept; it stays set for the offline round too.
        backend.data.getJSONObject("app").put("versi", "30");
        for (boolean offline : new boolean[]{false, true}) {
            if (offline) {
                Stubs.offline();
            }
            // Taken before building, so the wait needs a dialog newer than the one from the first
            // round.
            Dialog before = ShadowDialog.getLatestDialog();
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            Stubs.await(() -> ShadowDialog.getLatestDialog() != before);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(splash.getString(R.string.attention), ((TextView) dialog.findViewById(R.id.titleLabel)).getText().toString());
            assertEquals(splash.getString(R.string.warning_cannot_connect), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            dialog.findViewById(R.id.btnOK).performClick();
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void aLoginCheckWithoutAnAnswerGoesOnAsNotLoggedIn() throws Exception {
        Stubs.signIn(backend, "1");
        // The login check now answers with a 502 HTML page instead of its usual data.
        backend.route("checkLoginCredentials", true, req -> new Backend.Raw("<h1>Bad Gateway</h1>".getBytes(), "text/html", 502));
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // the clock runs on: two seconds after the failed check the start goes on to the licence check
        Stubs.await(() -> {
            // Each round moves the clock half a second on, so the two-second delay has passed
            // after four rounds (4 × 500 ms = 2 s).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ShadowToast.getLatestToast() != null;
        });
        assertEquals(splash.getString(R.string.token_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }
}
