/*
 * Exercises borrowing and reading a book from ContentDetail against a backend started fresh for
 * each test and stopped after it. Each test goes through detail, which signs a user in, sets
 * whether their profile counts as complete and waits for the detail screen to load. It then clicks
 * borrow or read and checks both the screen (dialogs, toasts, started activities, fragments) and
 * the loans, readings and stock the backend holds.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ProfileCompletionDialog;
import app.util.ApiClient;
import backend.Backend;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BorrowReadTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The detail of the book as the user who signed in, with the login check's answer on the profile. */
    public static ContentDetail detail(Backend backend, String idUser, String idKonten) throws Exception {
        Stubs.signIn(backend, idUser);
        // Only user 1 counts as having a complete profile; any other id, such as 2, takes the
        // profile-completion path when reading.
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).setProfileComplete(idUser.equals("1"));
        ContentDetail activity = Robolectric.buildActivity(ContentDetail.class, new Intent().putExtra("id", idKonten)).setup().get();
        // Loading ends when the loading overlay leaves the view tree, so a detached loadingView
        // marks a loaded screen.
        Stubs.await(() -> activity.loadingView.getParent() == null);
        return activity;
    }

    @Test
    public void aBorrowedBookLeavesTheStockForTheShelf() throws Exception {
        ContentDetail activity = detail(backend, "1", "102");
        // Collects the broadcasts the shelf listens for, so the test can wait for the one sent
        // after a successful borrow.
        ArrayList<Intent> shelfRefreshes = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shelfRefreshes.add(intent);
            }
        }, new IntentFilter("BROADCAST_SHELF"));
        activity.borrowButton.performClick();
        Stubs.await(() -> shelfRefreshes.size() == 1);
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.successfully_borrow), ((TextView) success.findViewById(R.id.dialogText)).getText().toString());
        assertEquals("102", backend.find("loans", "id_user", "1").getString("id_konten"));
        // Borrowing takes the book's stock down to zero.
        assertEquals(0, backend.book("102").getInt("stok"));
        // Only after the success dialog is dismissed and its callbacks run on the main looper does
        // the screen finish.
        success.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void borrowingWithNoCopyLeftShowsTheServersMessage() throws Exception {
        ContentDetail activity = detail(backend, "1", "103");
        activity.borrowButton.performClick();
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // The message comes from the server's refusal and quotes the book's title.
        assertEquals("No copy of \"Tales from the Village Well\" is left to borrow", message.getText().toString());
        assertEquals(0, backend.list("loans").length());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutANetworkNeitherTheDetailNorABorrowLeavesItsOverlay() throws Exception {
        ContentDetail activity = detail(backend, "1", "102");
        // The detail has already loaded, so going offline now makes only the borrow call fail.
        Stubs.offline();
        activity.borrowButton.performClick();
        Stubs.await(() -> CatalogueTest.failed(activity));
        assertNull(activity.loadingView.getParent());
        // Clears the earlier failure toast, so the next failed check can only pass on a new toast
        // from the unloaded screen.
        ShadowToast.reset();
        ContentDetail unloaded = Robolectric.buildActivity(ContentDetail.class, new Intent().putExtra("id", "102")).setup().get();
        Stubs.await(() -> CatalogueTest.failed(unloaded));
        assertNull(unloaded.loadingView.getParent());
    }

    @Test
    public void readingAfterTheDonorChoiceOpensASessionInTheReaderAndACancelledChoiceLeavesReadOn() throws Exception {
        ContentDetail activity = detail(backend, "1", "104");
        activity.readButton.performClick();
        // Cancelling the donor dialog must re-enable the read button, or the second click below
        // would do nothing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.readButton.isEnabled());
        activity.readButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity to take on
        // the next line.
        Stubs.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent read = shadowOf(activity).getNextStartedActivity();
        CatalogueTest.assertReaderExtras(read, true);
        JSONObject session = backend.find("readings", "id_konten", "104");
        // The reader receives the id of the reading session the backend opened for this book.
        assertEquals(session.getString("id_baca"), new JSONObject(read.getStringExtra("result")).getString("id_baca"));
        assertTrue(session.getBoolean("open"));
        assertEquals("A Garden Under Glass", new JSONObject(read.getStringExtra("data")).getString("judul"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readingWithAnIncompleteProfileAsksForTheMissingField() throws Exception {
        ContentDetail activity = detail(backend, "2", "102");
        activity.readButton.performClick();
        // The profile sheet arrives as a fragment, and its message view exists only once the sheet
        // has built its views.
        Stubs.await(() -> activity.getSupportFragmentManager().getFragments().size() > 0);
        ProfileCompletionDialog sheet = (ProfileCompletionDialog) activity.getSupportFragmentManager().getFragments().get(0);
        Stubs.await(() -> sheet.messageView != null);
        assertEquals(activity.getString(R.string.phone), sheet.messageView.getText().toString());
        // No reader is started and no reading session is opened while the profile is incomplete.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, backend.list("readings").length());
    }
}
