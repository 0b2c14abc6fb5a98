/*
 * Robolectric tests of the reading-partner screens and the personal lists: the partner list with
 * its QR codes, a friend's profile, quotes, reading history and the partner picker dialog. Every
 * test runs against the Backend from ReaderTest.start with user 1 signed in. Data is seeded either
 * through ReaderTest.call, which posts to the API as the signed-in user, or by writing into the
 * stub's lists. A screen is then opened with screen, which waits for its list. Paging tests shrink
 * pageSize or limit, drive scroll events by hand, and switch the stub offline and online so that
 * one page fails and is then fetched again.
 */
package id.weldelin.kbk6143607;

import static id.weldelin.kbk6143607.ReaderTest.app;
import static id.weldelin.kbk6143607.ReaderTest.call;
import static id.weldelin.kbk6143607.ReaderTest.dialog;
import static id.weldelin.kbk6143607.ReaderTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.ReadingPartnerDialog;
import backend.Backend;
import id.weldelin.kbk6143607.base.BaseScrollingActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PartnersTest {
    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = ReaderTest.start();
        // Granted up front so the scanner dialog can open the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds and resumes the activity, then waits until its recyclerView adapter holds exactly
     * rows items. A screen that settles at any other count fails the wait.
     */
    static <T extends Activity> T screen(Class<T> type, Intent intent, int rows) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        Stubs.await(() -> list.getAdapter().getItemCount() == rows);
        return activity;
    }

    /** The scanner opened from the menu, handed a code as the camera would. */
    static void scan(ReadingPartnerList screen, String code) {
        shadowOf(screen).clickMenuItem(R.id.nav_add_partner);
        ReaderTest.idle();
        DecoratedBarcodeView scanner = screen.scanDialog.findViewById(R.id.QRScanner);
        // The barcode view's callback is private, so it is read by reflection and called with a QR
        // result, skipping any real camera frames.
        BarcodeCallback camera = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        camera.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void listsPartnersShowsMyCodeAndAddsAScannedPartner() throws Exception {
        ReadingPartnerList screen = screen(ReadingPartnerList.class, new Intent(app, ReadingPartnerList.class), 1);
        assertEquals("Citra Dewi", screen.partners.get(0).get("nama"));
        shadowOf(screen).clickMenuItem(R.id.nav_my_qr);
        // Reads the pixels of the bitmap shown in the my-QR dialog and decodes them with ZXing, so
        // the check is on the drawn image itself.
        Bitmap code = ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("WL-QR-1-AYU", new QRCodeReader().decode(image).getText());

        // Scanning user 4's code adds them: the list grows to two, the backend gains a friends row
        // with id_user 4, and user 4 is sent an ADD_QR push.
        scan(screen, backend.user("4").getString("qr"));
        Stubs.await(() -> screen.partners.size() == 2);
        assertEquals(1, backend.where("friends", "id_user", "4").size());
        assertEquals("BROADCAST_ADD_QR", backend.takePushes("4").get(0).getString("type"));
        // Row 0's action view opens FriendProfile with that row's id_friend.
        row(screen.recyclerView, 0).findViewById(R.id.actionView).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(screen.partners.get(0).get("id_friend"), profile.getStringExtra("id_friend"));
    }

    @Test
    public void aCodeOfNoKnownReaderIsRefused() throws Exception {
        ReadingPartnerList screen = screen(ReadingPartnerList.class, new Intent(app, ReadingPartnerList.class), 1);
        // An unknown code is refused with a toast, and the friends list keeps the two rows it had.
        scan(screen, "WL-QR-UNKNOWN");
        assertEquals("This QR code belongs to no other reader", ReaderTest.toast());
        assertEquals(2, backend.list("friends").length());
        // opened again and cancelled, the scanner lets the camera go
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(screen).clickMenuItem(R.id.nav_add_partner);
        ReaderTest.idle();
        DecoratedBarcodeView scanner = screen.scanDialog.findViewById(R.id.QRScanner);
        assertNotNull(scanner.getBarcodeView().getCameraInstance());
        ReaderTest.click(screen.scanDialog, R.id.btnCancel);
        assertNull(scanner.getBarcodeView().getCameraInstance());
    }

    @Test
    public void friendProfileShowsTheFriendAndTheBooksTheyRead() throws Exception {
        // User 3 reads 102 and borrows 104, so the profile that user 1 opens for friend 3 lists
        // two books.
        Stubs.signIn(backend, "3");
        call("requestBaca", "id_konten", "102");
        call("requestPinjam", "id_konten", "104");
        Stubs.signIn(backend, "1");
        FriendProfile profile = screen(FriendProfile.class, new Intent(app, FriendProfile.class).putExtra("id_friend", "3"), 2);
        assertEquals("Citra Dewi", profile.fullNameText.getText().toString());
        assertEquals("friend@mail.example", profile.usernameText.getText().toString());
        assertEquals("A Garden Under Glass", profile.friendBooks.get(0).get("judul"));
    }

    @Test
    public void myQuotesOpenTheBooksPassages() throws Exception {
        // Two quotes from one book make a single row in UserQuotes. The Quotes screen then counts
        // "2" and shows the second passage at row 1.
        call("copyTextInfo", "type", "input", "id_konten", "101", "page", "1", "text", "Every evening");
        call("copyTextInfo", "type", "input", "id_konten", "101", "page", "2", "text", "The river was wide");
        UserQuotes quotes = screen(UserQuotes.class, new Intent(app, UserQuotes.class), 1);
        row(quotes.recyclerView, 0).performClick();
        Intent intent = shadowOf(quotes).getNextStartedActivity();
        Quotes book = Robolectric.buildActivity(Quotes.class, intent).setup().get();
        assertEquals("The River Lantern", book.bookTitleText.getText().toString());
        assertEquals("2 " + book.getString(R.string.quotes), book.bookStockText.getText().toString());
        assertEquals("The river was wide", ((TextView) row(book.recyclerView, 1).findViewById(R.id.quoteText)).getText().toString());
    }

    @Test
    public void readingHistoryOpensTheBookLastRead() throws Exception {
        // Book 104 was read last, so it is first in the history, and clicking it opens
        // ContentDetail with its id.
        call("requestBaca", "id_konten", "101");
        call("requestBaca", "id_konten", "104");
        UserReadHistory history = screen(UserReadHistory.class, new Intent(app, UserReadHistory.class), 2);
        row(history.recyclerView, 0).performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(ContentDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("104", detail.getStringExtra("id"));
    }

    @Test
    public void pagingStartsAgainAfterARefresh() throws Exception {
        // Each of three books gets a quote and a reading, so both screens start with three rows.
        for (String id : new String[]{"101", "104", "105"}) {
            call("copyTextInfo", "type", "input", "id_konten", id, "page", "1", "text", "A passage");
            call("requestBaca", "id_konten", id);
        }
        for (Class<? extends BaseScrollingActivity> type : java.util.Arrays.asList(UserQuotes.class, UserReadHistory.class)) {
            BaseScrollingActivity screen = screen(type, new Intent(app, type), 3);
            // With one row per page, a refresh must rebuild the list page by page. The swipe
            // layout's private listener is called directly to refresh, and laying out inside the
            // wait lets the list reach its end and ask for the next page until it has three rows
            // and currentPage is 3.
            screen.pageSize = 1;
            ReaderTest.layout(screen.recyclerView);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(screen.swipeRefreshLayout, "mListener")).onRefresh();
            ReaderTest.layout(screen.recyclerView);
            Stubs.await(() -> {
                ReaderTest.layout(screen.recyclerView);
                return screen.recyclerView.getAdapter().getItemCount() == 3 && screen.currentPage == 3;
            });
        }
    }

    /** Lays the list out and scrolls it on, as a finger would, until done. */
    static void scrollUntil(RecyclerView list, java.util.function.BooleanSupplier done) throws Exception {
        Stubs.await(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            ReaderTest.layout(list);
            // dispatchOnScrolled is not public, so it is called by reflection with a one-pixel
            // downward scroll, firing the scroll listeners that load the next page.
            ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrolled", ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(int.class, 1));
            return false;
        });
    }

    @Test
    public void aFailedPageLeavesTheListUsableAndIsAskedForAgain() throws Exception {
        // User 3's three readings fill the friend profile, and user 1's quotes, readings and extra
        // friends 2 and 4 fill the other three screens, so each screen has three rows to page
        // through.
        Stubs.signIn(backend, "3");
        for (String id : new String[]{"101", "104", "105"}) {
            call("requestBaca", "id_konten", id);
        }
        Stubs.signIn(backend, "1");
        for (String id : new String[]{"101", "104", "105"}) {
            call("copyTextInfo", "type", "input", "id_konten", id, "page", "1", "text", "A passage");
            call("requestBaca", "id_konten", id);
        }
        for (String id : new String[]{"2", "4"}) {
            backend.list("friends").put(new JSONObject().put("id_user", "1").put("id_friend", id));
        }
        Activity screen = null;
        for (Class<? extends Activity> type : java.util.Arrays.asList(ReadingPartnerList.class, FriendProfile.class, UserQuotes.class, UserReadHistory.class)) {
            // the first page fails: the loader gives way to the list, which a pull refreshes
            Stubs.offline();
            int toasts = ShadowToast.shownToastCount();
            // One intent serves all four types; id_friend 3 is there for FriendProfile.
            screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra("id_friend", "3")).setup().get();
            // A failed load is detected by a new toast.
            Stubs.await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(View.GONE, screen.findViewById(R.id.loadingLayout).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.contentContainer).getVisibility());
            // the refreshed first page comes, the second fails and is asked for again
            Stubs.online(backend);
            // FriendProfile keeps its page size in a field named limit and the other screens in
            // pageSize; setting it to 1 makes every page one row.
            ReflectionHelpers.setField(screen, type == FriendProfile.class ? "limit" : "pageSize", 1);
            RecyclerView list = screen.findViewById(R.id.recyclerView);
            CatalogueTest.pull(screen.findViewById(R.id.swipeRefreshLayout));
            Stubs.offline();
            // The refresh brought page one; offline, the next page fails with a further toast,
            // leaving one row and hiding the loadMore footer.
            scrollUntil(list, () -> ShadowToast.shownToastCount() > toasts + 1);
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals(View.GONE, screen.findViewById(R.id.loadMore).getVisibility());
            Stubs.online(backend);
            // Online again, further scrolling requests the failed page again, until all three rows
            // are there.
            scrollUntil(list, () -> list.getAdapter().getItemCount() == 3);
        }

        // the partner picker's second page likewise
        for (int i = 5; backend.where("friends", "id_user", "1").size() <= 100; i++) {
            backend.list("users").put(new JSONObject(backend.user("4").toString()).put("id_user", String.valueOf(i)));
            backend.list("friends").put(new JSONObject().put("id_user", "1").put("id_friend", String.valueOf(i)));
        }
        int toasts = ShadowToast.shownToastCount();
        // Built on the last screen of the loop; its callback does nothing because only paging is
        // checked.
        ReadingPartnerDialog picker = new ReadingPartnerDialog(screen, id -> { });
        picker.create().show();
        Stubs.offline();
        scrollUntil(picker.recyclerView, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(100, picker.friends.size());
        Stubs.online(backend);
        scrollUntil(picker.recyclerView, () -> picker.friends.size() == 101);
    }
}
