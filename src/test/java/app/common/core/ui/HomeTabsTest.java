/*
 * Drives the signed-in Main screen under Robolectric against a stub backend and checks that the
 * library, news and account tabs show the backend's data and start the right screens with the
 * right extras. Each test starts a fresh backend, signs user "1" in and opens Main. The backend is
 * stopped afterwards. Rows are reached by forcing a full layout of a RecyclerView and then asking
 * for the view holder at a position. Every click is checked by reading the next intent Main
 * started, taken from its shadow.
 */
package app.common.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.HomeSectionAdapter;
import backend.Backend;


import id.weldelin.kbk6143607.About;
import id.weldelin.kbk6143607.AccountEdit;
import id.weldelin.kbk6143607.Category;
import id.weldelin.kbk6143607.CategoryDetail;
import id.weldelin.kbk6143607.ContentDetail;
import id.weldelin.kbk6143607.ContentRequest;
import id.weldelin.kbk6143607.Inbox;
import id.weldelin.kbk6143607.Main;
import id.weldelin.kbk6143607.MainTest;
import id.weldelin.kbk6143607.NewsDetail;
import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.ReadingPartnerList;
import id.weldelin.kbk6143607.SectionDetail;
import id.weldelin.kbk6143607.SignIn;
import id.weldelin.kbk6143607.Stubs;
import id.weldelin.kbk6143607.TransactionList;
import id.weldelin.kbk6143607.UserQuotes;
import id.weldelin.kbk6143607.UserReadHistory;
import id.weldelin.kbk6143607.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Stub server started fresh for each test and stopped in tearDown.
     */
    private Backend backend;
    private Main main;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before signIn records the session in it, and both come
        // before Main is opened, so the screen starts as user "1".
        backend = Stubs.startBackend();
        Stubs.signIn(backend, "1");
        main = MainTest.open(true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The list laid out whole, as if the screen were tall enough to show every row. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Exact specs of 1080 by 20000 pixels make the list bind a holder for every row. Without
        // this, findViewHolderForAdapterPosition returns null for positions that were never bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private View row(RecyclerView list, int position) {
        // Lays the list out again on every call, so a row read after the adapter changes reflects
        // the current items. A position past the item count gives a null holder and a
        // NullPointerException here.
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent next() {
        // getNextStartedActivity consumes the intent, so each call returns the following one, and
        // null once every started activity has been read.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertOpens(Class<?> screen, Intent intent) {
        // Compares only the component's class name. An intent without a component would throw a
        // NullPointerException here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void libraryRowsOpenTheirScreens() throws Exception {
        RecyclerView home = laidOut(main.libraryFragment.recyclerView);
        assertEquals(5, home.getAdapter().getItemCount());

        // The readers list is a RecyclerView nested in the section row; row() lays it out on its
        // own before a reader row is read.
        RecyclerView readers = row(home, 1).findViewById(R.id.recyclerView);
        assertEquals(main.getString(R.string.top_readers), ((TextView) row(home, 1).findViewById(R.id.sectionName)).getText().toString());
        View first = row(readers, 0);
        assertEquals("Ayu Lestari", ((TextView) first.findViewById(R.id.fullname)).getText().toString());
        // The read count and the localized books_read label are joined by one space.
        assertEquals("12 " + main.getString(R.string.books_read), ((TextView) first.findViewById(R.id.readCount)).getText().toString());

        // The cast holds because position 0 is bound with the banner holder.
        HomeSectionAdapter.BannerViewHolder banner = (HomeSectionAdapter.BannerViewHolder) home.findViewHolderForAdapterPosition(0);
        banner.viewPager.getChildAt(0).findViewById(R.id.bannerImage).performClick();
        Intent web = next();
        assertOpens(WebActivity.class, web);
        assertEquals("https://books.example/events/reading-week", web.getStringExtra("url"));
        banner.viewPager.getChildAt(1).findViewById(R.id.bannerImage).performClick();
        // The second banner starts nothing, so next() finds no intent and returns null.
        assertNull(next());

        row(row(home, 2).findViewById(R.id.recyclerView), 0).performClick();
        Intent category = next();
        assertOpens(CategoryDetail.class, category);
        // The first category row may carry either of two ids, so either is accepted. The "data"
        // extra's first entry must then carry the same id.
        assertTrue(category.getStringExtra("id_kategori").matches("11|12"));
        assertEquals(category.getStringExtra("id_kategori"), new JSONArray(category.getStringExtra("data")).getJSONObject(0).getString("id_kategori"));
        row(home, 2).findViewById(R.id.btnMore).performClick();
        assertOpens(Category.class, next());

        View section = row(home, 3);
        assertEquals("New arrivals", ((TextView) section.findViewById(R.id.sectionName)).getText().toString());
        View book = row(section.findViewById(R.id.recyclerView), 0);
        assertEquals("The Lighthouse Keeper's Diary", ((TextView) book.findViewById(R.id.bookTitle)).getText().toString());
        book.findViewById(R.id.container).performClick();
        Intent open = next();
        assertOpens(ContentDetail.class, open);
        // The content id travels as a string extra, not an int.
        assertEquals("107", open.getStringExtra("id"));
        section.findViewById(R.id.btnMore).performClick();
        Intent more = next();
        assertOpens(SectionDetail.class, more);
        assertEquals("1", more.getStringExtra("id"));
        assertEquals("New arrivals", more.getStringExtra("title"));

        row(home, 1).findViewById(R.id.btnMore).performClick();
        // After the top readers' More button is clicked, the adapter holds four rows instead of
        // five.
        assertEquals(4, home.getAdapter().getItemCount());
        // the banner row, bound again, keeps one timer and one page listener: a tick moves one page
        banner = (HomeSectionAdapter.BannerViewHolder) laidOut(home).findViewHolderForAdapterPosition(0);
        // Read by reflection, since ViewPager offers no getter for its page change listeners.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(banner.viewPager, "mOnPageChangeListeners")).size());
        banner.viewPager.setCurrentItem(0);
        // Starting from page 0, five seconds of main looper time must advance the pager by exactly
        // one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, banner.viewPager.getCurrentItem());
    }

    @Test
    public void newsListOpensTheArticle() throws Exception {
        View item = row(main.newsFragment.recyclerView, 0);
        assertEquals("Reading week starts on Monday", ((TextView) item.findViewById(R.id.newsTitle)).getText().toString());
        item.findViewById(R.id.container).performClick();
        Intent detail = next();
        assertOpens(NewsDetail.class, detail);
        assertEquals("2024-05-06", detail.getStringExtra("tgl"));
        assertEquals("Library desk", detail.getStringExtra("nama"));
        assertTrue(detail.getStringExtra("news").startsWith("<p>Borrow two books"));
        // pic_header is checked only by its ending, so the part before the file path is not fixed
        // by the test.
        assertTrue(detail.getStringExtra("pic_header").endsWith("/files/news-1.png"));
    }

    @Test
    public void accountShowsTheProfileAndOpensItsScreens() throws Exception {
        View view = main.accountFragment.getView();
        assertEquals("Ayu Lestari", ((TextView) view.findViewById(R.id.profileName)).getText().toString());
        assertEquals("reader@mail.example", ((TextView) view.findViewById(R.id.profileEmail)).getText().toString());

        view.findViewById(R.id.menuAccountEdit).performClick();
        Intent edit = next();
        assertOpens(AccountEdit.class, edit);
        // The "data" extra is the profile as a JSON string, with the backend's field names.
        JSONObject profile = new JSONObject(edit.getStringExtra("data"));
        assertEquals("081234567890", profile.getString("no_telepon"));
        assertEquals("1990-05-17", profile.getString("tgl_lahir"));

        // These two arrays are parallel: rows[i] must open screens[i], so a new menu row needs an
        // entry at the same index in both.
        int[] rows = {R.id.menuTransactions, R.id.menuInbox, R.id.menuQuotes, R.id.menuReadHistory, R.id.menuPartners, R.id.menuContentRequest, R.id.menuAbout};
        Class<?>[] screens = {TransactionList.class, Inbox.class, UserQuotes.class, UserReadHistory.class, ReadingPartnerList.class, ContentRequest.class, About.class};
        for (int i = 0; i < rows.length; i++) {
            view.findViewById(rows[i]).performClick();
            Intent intent = next();
            assertOpens(screens[i], intent);
            // getExtras is null only when nothing was put on the intent, so these screens start
            // with no extras at all.
            assertNull(intent.getExtras());
        }

        view.findViewById(R.id.menuSignOut).performClick();
        Intent signIn = next();
        assertOpens(SignIn.class, signIn);
        // Exact equality: the sign-in intent carries both task flags and no others, so the old
        // task, Main included, is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, signIn.getFlags());
        // After sign-out, the stored user id reads "-" instead of "1".
        assertEquals("-", MainTest.api().getUserId());
    }
}
