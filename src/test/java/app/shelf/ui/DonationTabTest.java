/*
 * Opens the donation tab in a bare activity against the stub backend and checks its two pages. The
 * book catalogue is tested for paging, sorting, search, failures and add to cart; the point
 * donations lead to payment. Every test signs in user "1" and records each local "BROADCAST_CART"
 * broadcast, so a test can count the cart updates the fragment sent. openTab attaches the
 * fragment, waits for its pager adapter and then for the catalogue's adapter, and returns the
 * first page. The tests then drive that page's list, items and loaders.
 */
package app.shelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BookViewHolder;
import backend.Backend;


import id.weldelin.kbk6143607.ContentDetailDonation;
import id.weldelin.kbk6143607.PaymentMethods;
import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.Stubs;

import org.json.JSONArray;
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
public class DonationTabTest {
    private Backend backend;
    private AppCompatActivity host;
    private DonationFragment tab;
    /**
     * Filled by the receiver registered in setUp. JUnit makes a new instance for each test, so the
     * list starts empty every time.
     */
    private final ArrayList<Intent> cartBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
        Stubs.signIn(backend, "1");
        // LocalBroadcastManager keeps one manager per application, so broadcasts the fragment
        // sends through its activity reach this receiver.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cartBroadcasts.add(intent);
            }
        }, new IntentFilter("BROADCAST_CART"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The donation tab as Main adds it to its frame. */
    private DonationCatalogFragment openTab() throws Exception {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        tab = new DonationFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // Both adapters are set asynchronously; reading getItem(0) before this wait would hit a
        // null pagerAdapter.
        Stubs.await(() -> tab.pagerAdapter != null);
        DonationCatalogFragment catalog = (DonationCatalogFragment) tab.pagerAdapter.getItem(0);
        Stubs.await(() -> catalog.adapter != null);
        return catalog;
    }

    private static BookViewHolder row(DonationCatalogFragment catalog, int position) throws Exception {
        // Polls until the row is bound, since items arrive asynchronously and the list lays them
        // out afterwards.
        Stubs.await(() -> catalog.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return (BookViewHolder) catalog.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static void search(DonationCatalogFragment catalog, String keyword) {
        catalog.searchInput.setText(keyword);
        // onEditorAction with IME_ACTION_SEARCH runs the field's editor action listener, the same
        // path as the keyboard's search key.
        catalog.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void catalogueListsPagesSortsAndSearchesAndARowOpensTheDonationBook() throws Exception {
        JSONArray books = backend.list("donation_books");
        // Adds 101 books to the stored ones. Ids are "9" followed by the index, for example "90"
        // to "9100", with prices from 1000 to 1100.
        for (int i = 0; i < 101; i++) {
            books.put(new JSONObject().put("id_konten", "9" + i).put("judul", "Extra book " + i).put("penulis", "A")
                    .put("penerbit", "P").put("tahun_terbit", "2020").put("harga", 1000 + i).put("sinopsis", "-"));
        }
        DonationCatalogFragment catalog = openTab();
        assertEquals(host.getString(R.string.donation_catalog), tab.tabLayout.getTabAt(0).getText());
        assertEquals(host.getString(R.string.donation_point), tab.tabLayout.getTabAt(1).getText());
        // Together with the books already stored, the catalogue totals 105.
        Stubs.await(() -> catalog.items.size() == 105);
        assertEquals("Mathematics for Grade Four", row(catalog, 0).title.getText().toString());
        // The stock field is reused for the price, written with a comma as the thousands
        // separator.
        assertEquals("Rp. 45,000", row(catalog, 0).stock.getText().toString());
        catalog.recyclerView.scrollBy(0, 100000);

        catalog.sortButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.titleZA).performClick();
        // Sorting Z to A restarts the list at its first page of 100, now headed by a title
        // starting with "Stories".
        Stubs.await(() -> catalog.items.size() == 100 && catalog.items.get(0).get("judul").startsWith("Stories"));
        catalog.recyclerView.scrollBy(0, 50);
        // A small scroll past the 100 rows fetches the last five.
        Stubs.await(() -> catalog.items.size() == 105);

        // a next page or a search that fails takes its loader away
        catalog.sortButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.titleAZ).performClick();
        Stubs.offline();
        // The A to Z sort was sent before going offline, so its first 100 rows still arrive; only
        // the scroll below meets the offline stub.
        Stubs.await(() -> catalog.items.size() == 100);
        catalog.recyclerView.scrollBy(0, 50);
        Stubs.await(() -> ShadowToast.shownToastCount() == 1);
        // The failed page shows one toast and hides the load-more footer, so the next scroll can
        // request the page again.
        assertEquals(View.GONE, catalog.loadMoreView.getVisibility());
        Stubs.online(backend);
        catalog.recyclerView.scrollBy(0, 50);
        // Back online, the same scroll now brings the list to 105.
        Stubs.await(() -> catalog.items.size() == 105);
        Stubs.offline();
        search(catalog, "atlas");
        Stubs.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(View.GONE, catalog.loadingLayout.getVisibility());
        // A failed search shows the second toast and puts the content back in place of the loader.
        assertEquals(View.VISIBLE, catalog.contentContainer.getVisibility());
        Stubs.online(backend);
        search(catalog, "atlas");
        Stubs.await(() -> catalog.items.size() == 1);
        assertEquals("Atlas of Indonesia", row(catalog, 0).title.getText().toString());
        // A successful search resets sortType to "-".
        assertEquals("-", catalog.sortType);

        row(catalog, 0).container.performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ContentDetailDonation.class.getName(), open.getComponent().getClassName());
        // The donation book opens by its content id as a string extra.
        assertEquals("202", open.getStringExtra("id"));
    }

    @Test
    public void aRefusedOrFailedCatalogueRequestTakesTheLoaderAway() throws Exception {
        // With its sessions cleared, the backend refuses the signed-in user, so the first
        // catalogue request fails and the error layout is shown.
        backend.sessions.clear();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        tab = new DonationFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        Stubs.await(() -> tab.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.loadingLayout.getVisibility());

        Stubs.offline();
        tab.errorLayout.findViewById(R.id.btnRetry).performClick();
        Stubs.await(() -> ShadowToast.getLatestToast() != null);
        // A retry made while offline fails with a toast instead, and the loader is hidden again.
        assertEquals(View.GONE, tab.loadingLayout.getVisibility());
    }

    @Test
    public void aRowsCartButtonAddsTheBookAfterConfirming() throws Exception {
        DonationCatalogFragment catalog = openTab();
        row(catalog, 1).itemView.findViewById(R.id.btnCart).performClick();
        // The cart button asks for confirmation first; only OK sends the add.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        Stubs.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(host.getString(R.string.added_to_cart), ShadowToast.getTextOfLatestToast());
        // The row's price line now shows the added-to-cart text.
        assertEquals(host.getString(R.string.added_to_cart), row(catalog, 1).stock.getText().toString());
        // One add sends exactly one BROADCAST_CART.
        assertEquals(1, cartBroadcasts.size());
        JSONObject item = backend.find("carts", "id_user", "1");
        assertEquals("202", item.getString("id_konten"));
        // The backend holds one cart line for user "1": book 202 with quantity 1.
        assertEquals(1, item.getInt("qty"));
    }

    @Test
    public void pointsTabOpensThePaymentOfAPointDonation() throws Exception {
        openTab();
        tab.viewPager.setCurrentItem(1);
        DonationPointFragment points = (DonationPointFragment) tab.pagerAdapter.getItem(1);
        // recyclerView can still be null right after the page switch, so the wait checks it before
        // asking for the third row.
        Stubs.await(() -> points.recyclerView != null && points.recyclerView.findViewHolderForAdapterPosition(2) != null);
        View third = points.recyclerView.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Rp. 50,000", ((TextView) third.findViewById(R.id.pointAmount)).getText().toString());

        third.performClick();
        Intent payment = shadowOf(host).getNextStartedActivity();
        assertEquals(PaymentMethods.class.getName(), payment.getComponent().getClassName());
        assertEquals(1, payment.getIntExtra("type", 0));
        // The payment intent carries type 1 and the third row's 50000 as "total" in its data JSON.
        // getIntExtra's default of 0 makes a missing type fail the check.
        assertEquals(50000, new JSONObject(payment.getStringExtra("data")).getInt("total"));
    }

    @Test
    public void searchingAnEmptyCatalogueShowsNoRowsAndDoesNotCrash() throws Exception {
        backend.data.put("donation_books", new JSONArray());
        DonationCatalogFragment catalog = openTab();
        // An empty donation list leaves total at 0.
        assertEquals(0, catalog.total);

        search(catalog, "atlas");
        // The search counts as done once loading is false; it must end with no rows and the
        // content shown, not the loader.
        Stubs.await(() -> !catalog.loading);
        assertEquals(0, catalog.items.size());
        assertEquals(View.VISIBLE, catalog.contentContainer.getVisibility());
        assertTrue(catalog.recyclerView.getAdapter().getItemCount() == 0);
    }
}
