/*
 * Robolectric tests for the standalone screens: news detail, About, the in-app browser, saved
 * notifications and the paged inbox, each against the local backend from Stubs.startBackend with
 * user 1 signed in. Screens are built with intent extras or seeded backend data and checked
 * through their fields and rows. The row helper lays the RecyclerView out at a fixed 1080 x 2000
 * size so holders exist without scrolling or waiting. The inbox test switches the network off and
 * on between steps to check that failed page loads leave the screen ready to ask again.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.Backend;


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

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
        Stubs.signIn(backend, "1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Measuring and laying out at a fixed size makes the list create and bind the holders that
        // fit; without it findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void newsDetailShowsTheArticle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetail.class)
                .putExtra("pic_header", backend.png("news-1.png")).putExtra("title", "Reading week starts on Monday")
                .putExtra("tgl", "2024-05-06").putExtra("nama", "Library desk").putExtra("news", "<p>Borrow <b>two</b> books.</p>");
        NewsDetail detail = Robolectric.buildActivity(NewsDetail.class, intent).setup().get();
        assertEquals("Reading week starts on Monday", detail.titleView.getText().toString());
        assertEquals("2024-05-06", detail.dateView.getText().toString());
        assertEquals("Library desk", detail.ownerView.getText().toString());
        // The HTML is rendered to styled text, so the tags vanish; trim drops the trailing line
        // breaks the paragraph leaves.
        assertEquals("Borrow two books.", detail.contentView.getText().toString().trim());
        // Picasso hands its results over in batches on a timer: the clock runs on while it loads
        Stubs.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return detail.imageView.getDrawable() != null;
        });
        // The home button finishes the screen, as it does in the browser test below.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndClosesOnOk() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version 4.0.0", about.versionText.getText().toString());
        about.okButton.performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void theBrowserLoadsItsUrlWithScripts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", backend.url() + "/files/page.html");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals(backend.url() + "/files/page.html", shadowOf(view).getLastLoadedUrl());
        // JavaScript must be enabled for the loaded page to work.
        assertTrue(view.getSettings().getJavaScriptEnabled());
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    @Test
    public void savedNotificationsAreListedNewestFirst() throws Exception {
        for (String body : new String[]{"Order PO-1 waits", "Order PO-2 is paid"}) {
            backend.push("1", new JSONObject().put("tipe", "2").put("uri", "weldelin://po_detail?id=1").put("body", body));
        }
        // Pushes are stored on the device first, so the list shows them without a request; the
        // later push, PO-2, comes first.
        Stubs.deliverPushes(backend, "1");
        NotificationList list = Robolectric.buildActivity(NotificationList.class).setup().get();
        assertEquals(getString(R.string.notification_list), ((TextView) list.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals(2, list.recyclerView.getAdapter().getItemCount());
        View first = row(list.recyclerView, 0);
        assertEquals("Order PO-2 is paid", text(first, R.id.message));
        assertEquals(getString(R.string.title_transaction_info), text(first, R.id.title));
        // A type "2" push gets the transaction-info title, drawn in bold.
        assertEquals(Typeface.BOLD, ((TextView) first.findViewById(R.id.title)).getTypeface().getStyle());
        assertEquals("Order PO-1 waits", text(row(list.recyclerView, 1), R.id.message));
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void inboxPagesRefreshesAndOpensAMessage() throws Exception {
        JSONArray inbox = backend.list("inbox");
        for (int i = 0; i < 150; i++) {
            // Times step one second per notice, i / 60 minutes and i % 60 seconds, so notice 149
            // is 10:02:29 and notice 0 is the oldest, sorted last.
            inbox.put(new JSONObject().put("id", "x" + i).put("judul", "Notice " + i).put("tgl", String.format("2023-01-01 10:%02d:%02d", i / 60, i % 60)).put("isi", "Text " + i));
        }
        // without an answer the first page and then the second leave the loaders, and are asked for again
        Stubs.offline();
        Inbox screen = Robolectric.buildActivity(Inbox.class).setup().get();
        // An unanswered first page must still clear the loading flag and show the content, so a
        // refresh can follow.
        Stubs.await(() -> !screen.loading);
        assertEquals(View.GONE, screen.loadingView.getVisibility());
        assertEquals(View.VISIBLE, screen.contentContainer.getVisibility());
        Stubs.online(backend);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, which acts like a pull-to-refresh without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.swipeRefreshLayout)).onRefresh();
        Stubs.offline(); // the first page is asked for, the second will not be answered
        // Two toasts in all: the first offline load and the unanswered second page. The first 100
        // items stay and the load-more row is hidden again.
        Stubs.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(100, screen.items.size());
        assertEquals(View.GONE, screen.loadMoreView.getVisibility());
        Stubs.online(backend);
        laidOut(screen.recyclerView).scrollBy(0, 1000);
        // Scrolling near the end asks for the next page: 153 are the 150 notices added here plus
        // three the backend already holds, with "Holiday notice" first.
        Stubs.await(() -> screen.items.size() == 153);
        assertEquals("Holiday notice", screen.items.get(0).get("judul"));
        assertEquals("Notice 0", screen.items.get(152).get("judul"));
        assertEquals(View.GONE, screen.loadMoreView.getVisibility());
        screen.recyclerView.scrollToPosition(152);
        laidOut(screen.recyclerView);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.swipeRefreshLayout)).onRefresh();
        // A refresh clears the list at once, before the first page comes back, and paging then
        // restarts from the top.
        assertEquals(0, screen.items.size());
        Stubs.await(() -> screen.items.size() >= 100);
        laidOut(screen.recyclerView).scrollBy(0, 1000);
        Stubs.await(() -> screen.items.size() == 153);

        screen.recyclerView.scrollToPosition(0);
        row(screen.recyclerView, 1).performClick();
        // Clicking a row shows the message's full text in a dialog.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("The help desk answers messages from 08:00 to 16:00 on weekdays.", ((TextView) dialog).getText().toString());
    }
}
