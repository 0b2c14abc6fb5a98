/*
 * Robolectric tests of the Main screen, run against a Backend stub that is started fresh for each
 * test and stopped afterwards. Each test signs a user in through Stubs and launches Main. It then
 * waits with Stubs.await until Main's asynchronous answers have filled fields such as
 * currentFragment, homeItems or the badges, and idles the main looper so that posted UI work runs
 * before anything is asserted. The shared ApiClient singleton carries state between steps:
 * donationEnabled is set before launch, and the user id and headers are read back after a logout.
 * The helpers launch, api, open and start are static so that other test classes can reuse them.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.HomeSectionAdapter;
import app.util.ApiClient;
import backend.Backend;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * A new server for every test, so routes and lists that one test changes never reach the next.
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
     * setup() drives create, start and resume, so the activity is visible and has sent its
     * requests, but nothing here waits for their answers.
     */
    static ActivityController<Main> launch() {
        return Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * The one ApiClient bound to the Robolectric application, so a field set through it is the
     * value Main reads.
     */
    public static ApiClient api() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Main as SignIn opens it, once its three requests have built the tabs. */
    public static Main open(boolean donations) throws Exception {
        return start(donations).get();
    }

    /**
     * Returns the controller rather than the activity so a caller can later drive pause and
     * resume. The flag is set before launch because the tabs are built from it. The wait ends only
     * when both currentFragment and cartBadge are set, and the final idle runs whatever those
     * callbacks left on the main looper.
     */
    static ActivityController<Main> start(boolean donations) throws Exception {
        api().donationEnabled = donations;
        ActivityController<Main> controller = launch();
        Main main = controller.get();
        Stubs.await(() -> main.currentFragment != null && main.cartBadge != null);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void homeLoadsItsDataThenTheTabsSwitch() throws Exception {
        Stubs.signIn(backend, "1");
        Main main = open(true);
        assertEquals(View.GONE, main.loadingLayout.getVisibility());
        // Collects the type of each home section in order. The first three must be banner, top
        // readers and categories, and the fourth is identified by its section title instead.
        int[] types = new int[main.homeItems.length()];
        for (int i = 0; i < types.length; i++) {
            types[i] = main.homeItems.getJSONObject(i).getInt("type");
        }
        assertEquals(HomeSectionAdapter.TYPE_BANNER, types[0]);
        assertEquals(HomeSectionAdapter.TYPE_TOP_READERS, types[1]);
        assertEquals(HomeSectionAdapter.TYPE_CATEGORIES, types[2]);
        assertEquals("New arrivals", main.homeItems.getJSONObject(3).getString("judul_section"));
        assertEquals(3, main.newsJson.getJSONArray("data").length());
        assertEquals("Ayu Lestari", main.profileJson.getJSONObject("data").getString("nama"));
        assertTrue(main.bottomNavigation.getMenu().findItem(R.id.navigation_donation).isVisible());
        assertTrue(main.cartMenuItem.isVisible());

        // The three arrays are parallel: clicking tab i must show fragment i and set the toolbar
        // to title i. The idle after each click lets the fragment transaction commit before
        // currentFragment is read.
        int[] tabs = {R.id.navigation_news, R.id.navigation_shelf, R.id.navigation_donation, R.id.navigation_account, R.id.navigation_library};
        Object[] fragments = {main.newsFragment, main.shelfFragment, main.donationFragment, main.accountFragment, main.libraryFragment};
        int[] titles = {R.string.navigation_news, R.string.navigation_shelf, R.string.navigation_donation, R.string.navigation_account, R.string.navigation_library};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], main.currentFragment);
            assertFalse(main.currentFragment.isHidden());
            assertEquals(main.getString(titles[i]), main.toolbarTitle.getText().toString());
        }
        // After the last switch to the library tab, the fragments shown earlier must be hidden,
        // not merely left behind the new one.
        assertTrue(main.newsFragment.isHidden() && main.accountFragment.isHidden() && main.shelfFragment.isHidden());
    }

    @Test
    public void donationsOffHideTheDonationTabAndTheCart() throws Exception {
        Stubs.signIn(backend, "1");
        Main main = open(false);
        assertFalse(main.bottomNavigation.getMenu().findItem(R.id.navigation_donation).isVisible());
        assertFalse(main.cartMenuItem.isVisible());
    }

    @Test
    public void noAnswerOrAnAnswer401ShowsTheErrorViewWhoseRetryReloads() throws Exception {
        // With no answer at all, the loader gives way to the error view.
        Stubs.offline();
        Main main = launch().get();
        Stubs.await(() -> main.connectionErrorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.loadingLayout.getVisibility());
        // Back online but with no one signed in, the retry still ends on the error view and no
        // fragment is built.
        Stubs.online(backend);
        main.connectionErrorLayout.findViewById(R.id.btnRetry).performClick();
        Stubs.await(() -> main.connectionErrorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.loadingLayout.getVisibility());
        assertEquals(null, main.currentFragment);

        // signed in, the profile gets no answer at first: its retry asks for it again
        Stubs.signIn(backend, "1");
        // Keeps the original userProfile handler, read from the backend's private routes map, so
        // it can be put back after the handler that answers 502 with an HTML page.
        Map<String, Object> routes = ReflectionHelpers.getField(backend, "routes");
        Object profile = routes.get("userProfile");
        backend.route("userProfile", true, req -> new Backend.Raw("<h1>Bad Gateway</h1>".getBytes(), "text/html", 502));
        main.connectionErrorLayout.findViewById(R.id.btnRetry).performClick();
        // The retry click shows the loader and hides the error view at once, before any answer
        // arrives.
        assertEquals(View.VISIBLE, main.loadingLayout.getVisibility());
        assertEquals(View.GONE, main.connectionErrorLayout.getVisibility());
        Stubs.await(() -> main.connectionErrorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.loadingLayout.getVisibility());
        // With the original handler back, the next retry succeeds and leaves both the loader and
        // the error view hidden.
        routes.put("userProfile", profile);
        main.connectionErrorLayout.findViewById(R.id.btnRetry).performClick();
        Stubs.await(() -> main.currentFragment != null);
        assertEquals(View.GONE, main.loadingLayout.getVisibility());
        assertEquals(View.GONE, main.connectionErrorLayout.getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        Stubs.signIn(backend, "1");
        Main main = open(true);
        // The first back press only warns with a toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.warning_close), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2100 ms of looper time passes the two-second window, so the next press counts as a new
        // first press: a second toast, and no finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press falls within two seconds of the previous one, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aReplacedSessionLogsOutToSignIn() throws Exception {
        Stubs.signIn(backend, "1");
        Main main = open(true);
        backend.newSession("1"); // the user signed in on another device
        // The cart broadcast only makes Main send a request; its answer for the replaced session
        // triggers the logout.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("BROADCAST_CART"));
        Stubs.await(() -> main.isFinishing());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.session_expired)));
        // The logout resets the user id to "-" and drops the TOKEN header. SignIn starts with
        // CLEAR_TASK and NEW_TASK, so the old back stack is gone.
        assertEquals("-", api().getUserId());
        assertFalse(api().headers.containsKey("TOKEN"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }

    @Test
    public void cartAndNotificationBadgesAndTheMenu() throws Exception {
        Stubs.signIn(backend, "1");
        // The badge counts cart rows, not quantities: one row with qty 2 shows "1", and after a
        // second row is added and the cart broadcast is sent it shows "2".
        backend.list("carts").put(new JSONObject().put("id_user", "1").put("id_konten", "201").put("qty", 2));
        ActivityController<Main> controller = start(true);
        Main main = controller.get();
        Stubs.await(() -> main.cartBadge.getVisibility() == View.VISIBLE);
        assertEquals("1", main.cartBadge.getText().toString());
        assertEquals(View.GONE, main.notificationBadge.getVisibility());

        backend.list("carts").put(new JSONObject().put("id_user", "1").put("id_konten", "202").put("qty", 1));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("BROADCAST_CART"));
        Stubs.await(() -> main.cartBadge.getText().toString().equals("2"));

        // The notification badge counts notifications saved through ApiClient. After the
        // broadcast, an idle is enough to update it; no server round trip is awaited.
        api().saveNotification(new JSONObject().put("title", "t").put("message", "m"));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("BROADCAST_NOTIFICATION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", main.notificationBadge.getText().toString());
        assertEquals(View.VISIBLE, main.notificationBadge.getVisibility());

        main.cartActionView.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult cart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DonationCart.class.getName(), cart.intent.getComponent().getClassName());
        // The cart opens for result with request code 1003. An OK result followed by pause and
        // resume leaves Main on the donation fragment.
        assertEquals(1003, cart.requestCode);
        shadowOf(main).receiveResult(cart.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertEquals(main.donationFragment, main.currentFragment);
        main.notificationActionView.performClick();
        assertEquals(NotificationList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.navigation_search);
        assertEquals(Search.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePushTokenIsStoredForTheUser() throws Exception {
        Stubs.signIn(backend, "1");
        // The instance-id token is read before Main opens; Main must then store that same token on
        // user 1's record. A later onNewToken on the messaging service must overwrite it.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        open(true);
        Stubs.await(() -> token.equals(pushToken()));

        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("renewed-token");
        Stubs.await(() -> "renewed-token".equals(pushToken()));
    }

    /**
     * Wraps the checked JSONException so this can be called inside the await lambda.
     */
    private String pushToken() {
        try {
            return backend.user("1").optString("firebase_token");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
