/*
 * Hosts the shelf fragment in a bare activity and checks that it lists the signed-in user's loans
 * and reloads on a shelf broadcast. It also checks that the shelf recovers from a failed load and
 * handles a tap or a return on each row. Setup lends books 101 and 104 to user "1", then waits
 * until both are in the fragment's items, so every test starts from a two-row shelf.
 */
package app.shelf.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.Backend;


import id.weldelin.kbk6143607.CatalogueTest;
import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {
    private Backend backend;
    private AppCompatActivity activity;
    private BookShelfFragment shelf;

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
        Stubs.signIn(backend, "1");
        CatalogueTest.lend(backend, "1", "101", 7);
        // Book 104 is lent with -1; the third test shows that a tap on its row reports the loan as
        // ended.
        CatalogueTest.lend(backend, "1", "104", -1);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shelf = new BookShelfFragment();
        // commitNow attaches the fragment at once, so its first load has started before the wait
        // below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shelf).commitNow();
        // The load answers asynchronously, so the test polls instead of asserting right away.
        Stubs.await(() -> shelf.items.size() == 2);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theShelfListsTheLoansAndReloadsWhenABookIsBorrowed() throws Exception {
        assertEquals("The River Lantern", CatalogueTest.text(CatalogueTest.row(shelf.recyclerView, 0), R.id.bookTitle));
        CatalogueTest.lend(backend, "1", "105", 7);
        // The "BROADCAST_SHELF" action makes the fragment reload; the new loan of 105 appears as
        // the third row.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_SHELF"));
        Stubs.await(() -> shelf.items.size() == 3);
        assertEquals("Rudi Santosa", CatalogueTest.text(CatalogueTest.row(shelf.recyclerView, 2), R.id.bookAuthor));
    }

    @Test
    public void aFailedLoadEndsTheLoaderAndTheShelfPagesOn() throws Exception {
        // With a page limit of one, the two loans come back over two requests.
        shelf.pageLimit = 1;
        Stubs.offline();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_SHELF"));
        Stubs.await(() -> activity.getString(R.string.warning_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, shelf.loadingLayout.getVisibility());
        assertEquals(View.VISIBLE, shelf.contentContainer.getVisibility());

        Stubs.online(backend);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_SHELF"));
        Stubs.await(() -> shelf.items.size() >= 1);
        // Laying out the first row lets the list ask for the next page; the returned view is
        // unused.
        CatalogueTest.row(shelf.recyclerView, 0);
        Stubs.await(() -> shelf.items.size() == 2);
        // The second page appends after the first, so 104 ends up second.
        assertEquals("104", shelf.items.get(1).get("id"));
    }

    @Test
    public void aRunningLoanOpensInTheReaderAndAnEndedOneLeavesTheShelf() throws Exception {
        CatalogueTest.row(shelf.recyclerView, 0).performClick();
        Stubs.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The running loan opens the reader; the shared helper checks its extras.
        CatalogueTest.assertReaderExtras(shadowOf(activity).getNextStartedActivity(), false);

        CatalogueTest.row(shelf.recyclerView, 1).performClick();
        // Tapping the ended loan drops its row, leaves one loan in the backend and changes the
        // book's stock to 5.
        Stubs.await(() -> shelf.items.size() == 1);
        assertEquals("The loan of \"A Garden Under Glass\" has ended", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.list("loans").length());
        assertEquals(5, backend.book("104").getInt("stok"));
    }

    @Test
    public void aConfirmedReturnRemovesTheRowAndTheLoan() throws Exception {
        CatalogueTest.row(shelf.recyclerView, 0).findViewById(R.id.btnReturn).performClick();
        // Returning goes through a confirm dialog; the request is sent only after its OK button.
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.btnOK);
        ok.performClick();
        Stubs.await(() -> shelf.items.size() == 1);
        assertEquals("104", shelf.items.get(0).get("id"));
        // Only the loan of 104 is left in the backend.
        assertEquals("104", backend.list("loans").getJSONObject(0).getString("id_konten"));
        assertEquals(4, backend.book("101").getInt("stok"));
    }
}
