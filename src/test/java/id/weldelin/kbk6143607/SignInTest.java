/*
 * Drives the sign-in, intro, forgot-password and registration-link screens under Robolectric
 * against a stub backend that is started fresh for each test and stopped after it. The static
 * helpers build a screen, fill and submit it, then wait for the activity it starts or for its
 * dialog message; SignUpTest imports them too. Assertions check both sides: what the screen shows
 * or starts, and what the stub's data and sessions and ApiClient's stored values hold afterwards.
 * Stubs.offline and Stubs.online switch the connection within a test, so a failed attempt and a
 * retry run on the same screen.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.ProfileConstants;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Replaced in setUp for every test, so data changed by one test never reaches the next.
     */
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
     * The tests read the saved session (headers, user id, name) through this instance after each
     * sign-in.
     */
    static ApiClient api() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    /** SignIn as Splash opens it, the form filled and sent. */
    static SignIn signIn(String user, String pass) {
        // setup() runs the activity through create, start and resume, so the views are bound
        // before the fields are filled; the answer to the click arrives later, so callers wait for
        // the outcome.
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        signIn.usernameInput.setText(user);
        signIn.passwordInput.setText(pass);
        signIn.loginButton.performClick();
        return signIn;
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Peeking while waiting leaves the started intent queued; getNextStartedActivity then
        // removes it, so a later wait on the same activity sees only the next start.
        Stubs.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The message of the CustomAlertDialog that shows once the answer arrived. */
    static String awaitDialogMessage() throws InterruptedException {
        // The message view is looked up only once the latest dialog shows and contains it, so the
        // cast and getText below never meet null.
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void goodCredentialsSaveTheSessionThenTheIntroFlagOpensIntroPageOrMain() throws Exception {
        SignIn signIn = signIn("reader@mail.example", "reader123");
        assertEquals(IntroPage.class.getName(), awaitStarted(signIn).getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        // The token ApiClient now sends in its TOKEN header maps to user "1" in the stub's
        // sessions, so the session was saved on both sides.
        assertEquals("1", backend.sessions.get(api().headers.get("TOKEN").get(0)));
        assertEquals("Ayu Lestari", api().getUserName());

        // With foto_intro set to "#" in the stub's mitra data, the next sign-in opens Main instead
        // of IntroPage, as the assertion below shows.
        backend.data.getJSONObject("mitra").put("foto_intro", "#");
        assertEquals(Main.class.getName(), awaitStarted(signIn("friend@mail.example", "friend123")).getComponent().getClassName());
        assertEquals("3", api().getUserId());
    }

    @Test
    public void badInputIsRefusedBeforeAnyRequestAndTheLinksOpenTheirScreens() throws Exception {
        SignIn signIn = signIn("reader@mail", "short1");
        // Running the main looper's queue first lets any posted work happen, so the checks below
        // show that nothing was sent, not merely nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signIn.getString(R.string.validate_email), signIn.usernameInput.getError().toString());
        assertEquals(signIn.getString(R.string.validate_password), signIn.passwordInput.getError().toString());
        // the form is cleared and hidden only when a request goes out
        assertEquals("reader@mail", signIn.usernameInput.getText().toString());
        assertEquals(View.GONE, signIn.loadingLayout.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // The user id still reads "-", so no session was stored.
        assertEquals("-", api().getUserId());

        signIn.forgotPasswordText.performClick();
        assertEquals(ForgotPassword.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        signIn.registerButton.performClick();
        assertEquals(SignUp.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheForm() throws Exception {
        SignIn signIn = signIn("reader@mail.example", "reader999");
        // The dialog text is the stub backend's answer, not an app resource.
        assertEquals("Wrong e-mail or password", awaitDialogMessage());
        assertEquals(View.VISIBLE, signIn.loginContainer.getVisibility());
        // The refused attempt created no session.
        assertTrue(backend.sessions.isEmpty());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void withoutAnAnswerTheFormComesBackForAnotherTry() throws Exception {
        Stubs.offline();
        SignIn signIn = signIn("reader@mail.example", "reader123");
        assertEquals(signIn.getString(R.string.warning_cannot_connect), awaitDialogMessage());
        assertEquals(View.VISIBLE, signIn.loginContainer.getVisibility());
        assertEquals(View.GONE, signIn.loadingLayout.getVisibility());

        // signed in, the partner settings get no answer: the form again, and the next try goes on
        Stubs.online(backend);
        // The original mitra handler is read from the backend's private routes map so it can be
        // put back after the 502 route replaces it.
        Map<String, Object> routes = ReflectionHelpers.getField(backend, "routes");
        Object mitra = routes.get("mitra");
        // Sign-in itself succeeds, but this next request gets an HTML body with status 502.
        backend.route("mitra", false, req -> new Backend.Raw("<h1>Bad Gateway</h1>".getBytes(), "text/html", 502));
        signIn.usernameInput.setText("reader@mail.example");
        signIn.passwordInput.setText("reader123");
        signIn.loginButton.performClick();
        Stubs.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(signIn.getString(R.string.warning_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, signIn.loginContainer.getVisibility());
        assertEquals(View.GONE, signIn.loadingLayout.getVisibility());
        // The sign-in part stays saved even though the step after it failed.
        assertEquals("1", api().getUserId());
        // Writing the map directly restores the original handler; the same form is then sent again
        // and reaches IntroPage.
        routes.put("mitra", mitra);
        signIn.usernameInput.setText("reader@mail.example");
        signIn.passwordInput.setText("reader123");
        signIn.loginButton.performClick();
        assertEquals(IntroPage.class.getName(), awaitStarted(signIn).getComponent().getClassName());
    }

    @Test
    public void introPageAsksForTheWelcomePageWithTheClientIdAndCloseOpensMain() throws Exception {
        IntroPage intro = Robolectric.buildActivity(IntroPage.class).setup().get();
        WebView webView = intro.webView;
        assertEquals("https://books.example/api/wl/kataSambutan", shadowOf(webView).getLastLoadedUrl());
        // The CLIENTID header sent with the page load equals ProfileConstants.CLIENT_ID as text.
        assertEquals(String.valueOf(ProfileConstants.CLIENT_ID), shadowOf(webView).getLastAdditionalHttpHeaders().get("CLIENTID"));

        // the page it asks for, as the server serves it
        String page = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(backend.url() + "/api/wl/kataSambutan").build()).execute().body().string();
        assertTrue(page.contains("<h2>Welcome</h2>"));

        intro.closeButton.performClick();
        assertEquals(Main.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void forgotPasswordNeedsAUsernameThenShowsTheServersMessage() throws Exception {
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        // An empty field is refused before any request, so no dialog exists yet.
        screen.submitButton.performClick();
        assertEquals(screen.getString(R.string.validate_email), screen.usernameInput.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // without an answer the form comes back with the error, for another try
        Stubs.offline();
        screen.usernameInput.setText("reader@mail.example");
        screen.submitButton.performClick();
        Stubs.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.warning_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.loginLayout.getVisibility());
        assertEquals(View.GONE, screen.loadingView.getVisibility());
        Stubs.online(backend);
        screen.submitButton.performClick();
        assertEquals("A link to set a new password was sent to reader@mail.example", awaitDialogMessage());
        // The stub stored a reset record for user "1", the account with that e-mail.
        assertEquals("1", backend.list("password_resets").getJSONObject(0).getString("id_user"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping OK on the message dialog finishes the screen.
        dialog.findViewById(R.id.btnOK).performClick();
        assertTrue(screen.isFinishing());
    }
}
