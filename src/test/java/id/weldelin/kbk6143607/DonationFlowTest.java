/*
 * Robolectric tests that drive the donation screens end to end against the local backend from
 * Stubs.startBackend, signed in as user 1: the book detail adds to the cart, the cart applies
 * vouchers and removes rows, PaymentMethods turns the cart or a point donation into a pending
 * order, and the transaction list and detail show that order. Helpers build on each other:
 * openCart seeds cart rows, redeem applies a code, openPayment waits for the methods, and checkOut
 * chains them into a BCA order. Screens load asynchronously, so every assertion that depends on a
 * reply first waits with Stubs.await.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.shelf.ui.TransactionFragment;
import app.ui.TabPagerAdapter;
import backend.Backend;

import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.PaymentMethod;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DonationFlowTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown, so seeded lists and orders
     * never carry over between tests.
     */
    private Backend backend;
    /**
     * Filled by the receiver registered in setUp; JUnit makes a new test instance per method, so
     * index 0 is always the first broadcast of the current test.
     */
    private final ArrayList<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
        Stubs.signIn(backend, "1");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Only the cart-changed and point-donation actions are recorded, so other local broadcasts
        // never shift the indexes the tests read.
        IntentFilter filter = new IntentFilter("BROADCAST_CART");
        filter.addAction("BROADCAST_NEW_POINT_DONATION");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // Scrolling first makes the RecyclerView bind the row, and the wait covers the layout pass
        // that creates its holder; reading the holder straight away could give null.
        list.scrollToPosition(position);
        Stubs.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Cart of user 1: 1 x 201 (45,000) and 2 x 203 (35,000), opened as Main's cart menu does. */
    private DonationCart openCart() throws Exception {
        // Seeded before the activity is built so its first load already sees both rows: 1 x 45,000
        // plus 2 x 35,000 gives the 115,000 subtotal the tests expect.
        backend.list("carts").put(new JSONObject().put("id_user", "1").put("id_konten", "201").put("qty", 1))
                .put(new JSONObject().put("id_user", "1").put("id_konten", "203").put("qty", 2));
        DonationCart cart = Robolectric.buildActivity(DonationCart.class).setup().get();
        // A non-null cartAdapter marks that the cart's first load has finished.
        Stubs.await(() -> cart.cartAdapter != null);
        return cart;
    }

    private static void redeem(DonationCart cart, String code) throws Exception {
        cart.couponCodeInput.setText(code);
        cart.redeemButton.performClick();
        // The redeem button is disabled and the loading dialog shown while the request runs;
        // waiting for both to clear means the reply, good or bad, has been handled.
        Stubs.await(() -> cart.redeemButton.isEnabled() && !cart.loadingDialog.isShowing());
    }

    private static PaymentMethods openPayment(Intent intent) throws Exception {
        PaymentMethods payment = Robolectric.buildActivity(PaymentMethods.class, intent).setup().get();
        // Four methods are expected; the tests pick them by position: 0 is BCA, 2 is GoPay and 3
        // is used for the point donation.
        Stubs.await(() -> payment.paymentItems.size() == 4);
        return payment;
    }

    /** Cart with HEMAT10 paid with BCA: the pending order the server made. */
    private JSONObject checkOut() throws Exception {
        DonationCart cart = openCart();
        redeem(cart, "hemat10");
        cart.paymentButton.performClick();
        PaymentMethods payment = openPayment(shadowOf(cart).getNextStartedActivity());
        row(payment.recyclerView, 0).performClick();
        payment.checkoutButton.performClick();
        // The payment screen finishes only after the server has made the order, so the lookup
        // below finds it.
        Stubs.await(payment::isFinishing);
        return backend.find("orders", "id_user", "1");
    }

    @Test
    public void donationBookIsShownAndAddedToTheCart() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContentDetailDonation.class).putExtra("id", "202");
        ContentDetailDonation detail = Robolectric.buildActivity(ContentDetailDonation.class, open).setup().get();
        // The title stands for the whole detail load; the fields below are read only after it
        // arrives.
        Stubs.await(() -> text(detail, R.id.bookTitle).equals("Atlas of Indonesia"));
        // For a donation book the bookStock field shows the price, the read button becomes
        // add-to-cart and borrowing is hidden.
        assertEquals("Rp. 120,000", text(detail, R.id.bookStock));
        assertEquals(detail.getString(R.string.button_add_to_cart), detail.readButton.getText().toString());
        assertEquals(View.GONE, detail.borrowButton.getVisibility());

        detail.readButton.performClick();
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // Confirming the dialog ends the screen, then sends BROADCAST_CART once the server has
        // stored the cart row.
        assertTrue(detail.isFinishing());
        Stubs.await(() -> broadcasts.size() == 1);
        assertEquals("BROADCAST_CART", broadcasts.get(0).getAction());
        assertEquals("202", backend.find("carts", "id_user", "1").getString("id_konten"));
    }

    @Test
    public void donationScreensOpenedWithoutAnIdOrANetworkEndInAMessageNotALoader() throws Exception {
        // A deep link with no id query gives the error dialog instead of a load.
        Intent noId = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("weldelin://donation_detail"));
        ContentDetailDonation unknown = Robolectric.buildActivity(ContentDetailDonation.class, noId).setup().get();
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(unknown.getString(R.string.error_section_detail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        Stubs.offline();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContentDetailDonation.class).putExtra("id", "202");
        ContentDetailDonation detail = Robolectric.buildActivity(ContentDetailDonation.class, open).setup().get();
        // ShadowToast counts across the whole test, so each screen opened offline adds exactly one
        // toast: 1 for the detail, 2 for the add-to-cart click, 3 for the cart and 4 for the
        // payment screen.
        Stubs.await(() -> ShadowToast.shownToastCount() == 1);
        // Removing the loading view from its parent, and hiding it on the later screens, is how a
        // failed load leaves no spinner behind.
        assertNull(detail.loadingView.getParent());
        detail.readButton.performClick();
        Stubs.await(() -> ShadowToast.shownToastCount() == 2);
        assertNull(detail.loadingView.getParent());

        DonationCart cart = Robolectric.buildActivity(DonationCart.class).setup().get();
        Stubs.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(View.GONE, cart.loadingView.getVisibility());
        Intent pay = new Intent(RuntimeEnvironment.getApplication(), PaymentMethods.class)
                .putExtra("data", new JSONObject().put("total", 50000).put("sub_total", 50000).put("diskon", 0).toString()).putExtra("type", 1);
        PaymentMethods payment = Robolectric.buildActivity(PaymentMethods.class, pay).setup().get();
        Stubs.await(() -> ShadowToast.shownToastCount() == 4);
        assertEquals(View.GONE, payment.loadingLayout.getVisibility());
        // Restores the backend so later requests in this test process reach it again.
        Stubs.online(backend);
    }

    @Test
    public void cartShowsItsTotalsAndAVoucherLowersThemButAWrongCodeShowsTheServersMessage() throws Exception {
        DonationCart cart = openCart();
        assertEquals("Rp. 115,000", text(cart, R.id.total));
        View second = row(cart.recyclerView, 1);
        // The row price is written with a dot as grouping separator, while the totals use a comma.
        assertEquals("Rp. 35.000", ((TextView) second.findViewById(R.id.bookPrice)).getText().toString());
        assertEquals(cart.getString(R.string.quantity) + " : 2", ((TextView) second.findViewById(R.id.quantity)).getText().toString());

        redeem(cart, "NOPE");
        assertEquals("This voucher code is not valid", ShadowToast.getTextOfLatestToast());
        // The unknown code keeps the full 115,000 total, and the toast text comes from the
        // server's reply.
        assertEquals("Rp. 115,000", text(cart, R.id.total));
        // a redeem that fails lets the next code be tried
        Stubs.offline();
        redeem(cart, "hemat10");
        assertEquals(cart.getString(R.string.warning_connection_error), ShadowToast.getTextOfLatestToast());
        Stubs.online(backend);

        redeem(cart, "hemat10");
        // HEMAT10 takes 10 percent: 115,000 x 0.10 = 11,500 off, leaving 103,500.
        assertEquals("Rp. 11,500", text(cart, R.id.discount));
        assertEquals("Rp. 103,500", text(cart, R.id.total));
        assertEquals(View.VISIBLE, cart.redeemResultContainer.getVisibility());

        cart.paymentButton.performClick();
        Intent payment = shadowOf(cart).getNextStartedActivity();
        // The default 3 in getIntExtra cannot be confused with the value read, so 0 shows the cart
        // sets type 0, unlike the point donation's type 1.
        assertEquals(0, payment.getIntExtra("type", 3));
        JSONObject order = new JSONObject(payment.getStringExtra("data"));
        assertEquals(103500, order.getInt("total"));
        assertEquals(11500, order.getInt("diskon"));
        // The voucher is passed on as typed, in lower case, together with both cart lines.
        assertEquals("hemat10", order.getString("kode_voucher"));
        assertEquals(2, order.getJSONArray("data").length());
    }

    @Test
    public void removingARowLeavesTheServersTotalAndDropsTheVoucher() throws Exception {
        DonationCart cart = openCart();
        redeem(cart, "DONASI5000");
        // DONASI5000 takes a flat 5,000: 115,000 - 5,000 = 110,000.
        assertEquals("Rp. 110,000", text(cart, R.id.total));

        row(cart.recyclerView, 0).findViewById(R.id.btnDelete).performClick();
        Stubs.await(() -> cart.cartItems.size() == 1);
        // After item 201 goes, 2 x 35,000 = 70,000 remains, with the voucher dropped: discount 0
        // and code "-" mean it must be redeemed again.
        assertEquals("Rp. 70,000", text(cart, R.id.subTotal));
        assertEquals("Rp. 0", text(cart, R.id.discount));
        assertEquals("Rp. 70,000", text(cart, R.id.total));
        assertEquals("-", cart.voucherCode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("BROADCAST_CART", broadcasts.get(0).getAction());
        // The row is also deleted on the server, leaving only item 203.
        assertEquals(1, backend.where("carts", "id_user", "1").size());
        assertEquals("203", backend.find("carts", "id_user", "1").getString("id_konten"));

        row(cart.recyclerView, 0).findViewById(R.id.btnDelete).performClick();
        // Deleting the last row shows the empty view and leaves no cart rows on the server.
        Stubs.await(() -> cart.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(0, backend.where("carts", "id_user", "1").size());
    }

    @Test
    public void checkoutWithAChosenMethodMakesAPendingOrderEmptiesTheCartAndEndsPending() throws Exception {
        DonationCart cart = openCart();
        redeem(cart, "hemat10");
        cart.paymentButton.performClick();
        PaymentMethods payment = openPayment(shadowOf(cart).getNextStartedActivity());
        assertEquals("GoPay", ((TextView) row(payment.recyclerView, 2).findViewById(R.id.paymentName)).getText().toString());
        // the payment pages get the app's own colours, not the grey of a colour text they can't read
        Object theme = ReflectionHelpers.getField(MidtransSDK.getInstance(), "colorTheme");
        // The Midtrans colour theme is read by reflection and its hex strings parsed, so they must
        // equal the app's primary and primary-dark colours exactly.
        assertEquals(ContextCompat.getColor(payment, R.color.colorPrimary), Color.parseColor(ReflectionHelpers.getField(theme, "primaryColor")));
        assertEquals(ContextCompat.getColor(payment, R.color.colorPrimaryDark), Color.parseColor(ReflectionHelpers.getField(theme, "primaryDarkColor")));

        payment.checkoutButton.performClick();
        assertEquals(payment.getString(R.string.warning_payment_methods),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertNull(backend.find("orders", "id_user", "1"));

        row(payment.recyclerView, 2).performClick();
        // Each method adds its own fee to the 103,500 total: GoPay's 2,070 is 2 percent of it,
        // BCA's is a flat 4,000, giving 107,500.
        assertEquals("Rp. 2,070", text(payment, R.id.paymentFee));
        row(payment.recyclerView, 0).performClick();
        assertEquals("Rp. 4,000", text(payment, R.id.paymentFee));
        assertEquals("Rp. 107,500", text(payment, R.id.total));

        payment.checkoutButton.performClick();
        Stubs.await(payment::isFinishing);
        JSONObject order = backend.find("orders", "id_user", "1");
        // Status "0" is the pending state; the cart is emptied and the order's token and BCA
        // method are handed to MidtransSDK.
        assertEquals("0", order.getString("sts"));
        assertEquals(107500, order.getInt("grand_total"));
        assertEquals(2, order.getJSONArray("items").length());
        assertEquals(0, backend.where("carts", "id_user", "1").size());
        assertEquals(order.getString("token"), MidtransSDK.getInstance().getLastToken());
        assertEquals(PaymentMethod.BANK_TRANSFER_BCA, MidtransSDK.getInstance().getLastPaymentMethod());
        assertEquals("BROADCAST_CART", broadcasts.get(0).getAction());
    }

    @Test
    public void pointDonationChecksOutAPendingOrderOfThatAmount() throws Exception {
        // A point donation skips the cart: the amount arrives in the data extra and type 1 marks
        // the kind.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentMethods.class)
                .putExtra("data", new JSONObject().put("total", 50000).put("sub_total", 50000).put("diskon", 0).toString())
                .putExtra("type", 1);
        PaymentMethods payment = openPayment(intent);
        row(payment.recyclerView, 3).performClick();
        payment.checkoutButton.performClick();
        Stubs.await(payment::isFinishing);

        JSONObject order = backend.find("orders", "id_user", "1");
        assertEquals("DONASI_POIN", order.getString("jenis"));
        // Grand total 55,000 is the 50,000 donation plus a 5,000 fee for the method in row 3.
        assertEquals(55000, order.getInt("grand_total"));
        // The BROADCAST_NEW_POINT_DONATION broadcast carries the reminder message as its "message"
        // extra.
        assertEquals(payment.getString(R.string.please_check_your_transaction), broadcasts.get(0).getStringExtra("message"));
    }

    @Test
    public void transactionListShowsPendingAndDoneOrdersAndARowOpensItsDetailByDeepLink() throws Exception {
        JSONObject pending = checkOut();
        // A copy of the pending order, made through toString so it is a separate object, with its
        // own id and number and status "2", lands in the paid tab.
        backend.list("orders").put(new JSONObject(pending.toString()).put("id", "77").put("nomor_po", "PO-DONE").put("sts", "2"));

        TransactionList list = Robolectric.buildActivity(TransactionList.class).setup().get();
        ViewPager pager = list.findViewById(R.id.viewPager);
        Stubs.await(() -> pager.getAdapter() != null);
        TransactionFragment pendingTab = (TransactionFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(0);
        View first = row(pendingTab.recyclerView, 0);
        assertEquals(pending.getString("nomor_po"), ((TextView) first.findViewById(R.id.po)).getText().toString());
        assertEquals(list.getString(R.string.unpaid), ((TextView) first.findViewById(R.id.status)).getText().toString());
        // One row in the pending tab shows the status "2" order is filtered out of it.
        assertEquals(1, pendingTab.transactions.size());

        pager.setCurrentItem(1);
        TransactionFragment doneTab = (TransactionFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals(list.getString(R.string.paid), ((TextView) row(doneTab.recyclerView, 0).findViewById(R.id.status)).getText().toString());

        first.performClick();
        Intent link = shadowOf(list).getNextStartedActivity();
        assertEquals("weldelin://po_detail?id=" + pending.getString("id"), link.getDataString());
        assertEquals(TransactionDetails.class.getName(),
                list.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // the paid row's holder, bound again for an expired order as a recycled row is, opens nothing
        doneTab.transactions.get(0).put("sts", "9");
        RecyclerView.ViewHolder holder = doneTab.recyclerView.findViewHolderForAdapterPosition(0);
        doneTab.recyclerView.getAdapter().onBindViewHolder(holder, 0);
        assertEquals(list.getString(R.string.transaction_expired), ((TextView) holder.itemView.findViewById(R.id.status)).getText().toString());
        holder.itemView.performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void transactionDetailShowsItemsFeeAndStatusAndOpensThePaymentPage() throws Exception {
        JSONObject order = checkOut();
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("weldelin://po_detail?id=" + order.getString("id")));
        TransactionDetails detail = Robolectric.buildActivity(TransactionDetails.class, link).setup().get();
        String number = order.getString("nomor_po");
        // The order number stands for the finished load; method, fee and totals match the BCA
        // checkout: 103,500 + 4,000 = 107,500.
        Stubs.await(() -> text(detail, R.id.po).equals(number));
        assertEquals("BCA Virtual Account", text(detail, R.id.method));
        assertEquals("Rp. 4,000", text(detail, R.id.fee));
        assertEquals("Rp. 107,500", text(detail, R.id.grandTotal));
        assertEquals(detail.getString(R.string.button_instruction), text(detail, R.id.btnInstructions));
        RecyclerView items = detail.findViewById(R.id.recyclerView);
        assertEquals("Stories Before Bedtime", ((TextView) row(items, 1).findViewById(R.id.bookTitle)).getText().toString());

        detail.findViewById(R.id.btnInstructions).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // The instructions page is opened in WebActivity, and the file named by the URL's last
        // path segment must be one the backend serves.
        assertTrue(backend.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));
    }
}
