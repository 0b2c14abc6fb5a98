/*
 * Tests the catalogue screens (categories, category lists, home sections, search, book detail and
 * book requests) against a backend started for each test with user 1 signed in. The static helpers
 * are shared with other test classes: row lays a RecyclerView out so a row's view exists, text
 * reads a TextView in that row, pull fires a SwipeRefreshLayout's listener, failed checks for the
 * connection-error toast, started takes the next started activity, lend writes a loan straight
 * into the backend and assertReaderExtras checks the Reader's extras. Paging tests lower pageSize
 * after a first load so later loads come in small pages.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.Backend;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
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

    /** The row's view at position of a list on screen, laid out first. */
    public static View row(RecyclerView list, int position) {
        // Idling first lets pending adapter updates reach the list before it is measured and laid
        // out at 1080 by 4000 pixels; findViewHolderForAdapterPosition returns null for a position
        // that was not laid out, and the return line would then throw a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Calls the listener kept in the layout's private mListener field through reflection, so the
     * refresh runs at once without a swipe gesture; it depends on that field name inside
     * SwipeRefreshLayout.
     */
    static void pull(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /**
     * Compares only the latest toast's text, so an older failure toast keeps satisfying it until
     * ShadowToast.reset clears it.
     */
    static boolean failed(Activity activity) {
        return activity.getString(R.string.warning_connection_error).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes and removes the next started activity's intent; a second call returns the one after
     * it, or null.
     */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private CategoryDetail categoryDetail(String id) {
        // The data extra holds the category's sub-categories as a JSON array, here a single one
        // with id 111.
        Intent intent = new Intent().putExtra("nama_kategori", "Books").putExtra("id_kategori", id)
                .putExtra("data", "[{\"id_sub_kategori\":\"111\",\"nama_sub_kategori\":\"Classics\"}]");
        return Robolectric.buildActivity(CategoryDetail.class, intent).setup().get();
    }

    @Test
    public void departmentsBecomeTabsOfCategoriesAndACategoryOpensItsList() throws Exception {
        Category activity = Robolectric.buildActivity(Category.class).setup().get();
        // Waiting on the pager adapter waits for the departments to arrive and become tabs.
        Stubs.await(() -> activity.pagerAdapter != null);
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals("Non-fiction", activity.tabLayout.getTabAt(1).getText().toString());
        // getItem(0) is the first department's grid of categories.
        Category.CategoryGridFragment grid = (Category.CategoryGridFragment) activity.pagerAdapter.getItem(0);
        View novels = row(grid.recyclerView, 0);
        assertEquals("Novels", text(novels, R.id.categoryName));
        novels.performClick();
        Intent next = started(activity);
        assertEquals(CategoryDetail.class.getName(), next.getComponent().getClassName());
        // The category's id and its sub-categories are passed on as extras.
        assertEquals("11", next.getStringExtra("id_kategori"));
        assertTrue(next.getStringExtra("data").contains("Classics"));
    }

    @Test
    public void aCategoryListsItsBooksAndABookOpensItsDetail() throws Exception {
        CategoryDetail activity = categoryDetail("11");
        Stubs.await(() -> activity.contents.size() == 3);
        View first = row(activity.recyclerView, 0);
        assertEquals("The River Lantern", text(first, R.id.bookTitle));
        first.performClick();
        // A book row passes the book's id as the id extra.
        assertEquals("101", started(activity).getStringExtra("id"));
    }

    @Test
    public void aRefreshedCategoryPagesOnAsItsListGrows() throws Exception {
        CategoryDetail activity = categoryDetail("21");
        Stubs.await(() -> activity.contents.size() == 2);
        // A page size of 1, set after the first load, makes the reload triggered below come in
        // pages of one, so two books take two pages.
        activity.pageSize = 1;
        shadowOf(activity).clickMenuItem(R.id.navigation_sub_category);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the sheet's first row reloads the list from its first page.
        row(activity.subCategoryDialog.recyclerView, 0).performClick();
        // currentPage 2 with two contents shows the second page was fetched and appended to the
        // first.
        Stubs.await(() -> activity.currentPage == 2 && activity.contents.size() == 2);
        assertEquals("105", activity.contents.get(1).get("id_konten"));
    }

    @Test
    public void aFailedPageEndsTheLoadersAndIsAskedForAgain() throws Exception {
        CategoryDetail activity = categoryDetail("11");
        Stubs.await(() -> activity.contents.size() == 3);
        String second = activity.contents.get(1).get("id_konten");
        activity.pageSize = 1;
        // Offline, the pulled refresh fails; the failure must still hide the loading overlay and
        // leave the list container visible.
        Stubs.offline();
        pull(activity.swipeRefreshLayout);
        Stubs.await(() -> failed(activity));
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(View.VISIBLE, activity.contentContainer.getVisibility());

        // the first page comes; the second, asked for as the list is laid out, fails
        ShadowToast.reset();
        Stubs.online(backend);
        pull(activity.swipeRefreshLayout);
        Stubs.offline();
        Stubs.await(() -> activity.contents.size() == 1);
        // Scrolling asks for the next page; the wait needs both the failure toast and the loading
        // flag cleared, so the failed page has fully ended.
        PartnersTest.scrollUntil(activity.recyclerView, () -> failed(activity) && !activity.loading);
        // The load-more footer is hidden after the failure rather than left showing.
        assertEquals(View.GONE, activity.loadMoreView.getVisibility());
        Stubs.online(backend);
        // Back online, scrolling asks again for the same second page, which must bring the book
        // seen at that position before paging.
        PartnersTest.scrollUntil(activity.recyclerView, () -> activity.contents.size() >= 2);
        assertEquals(second, activity.contents.get(1).get("id_konten"));
    }

    @Test
    public void theSubCategorySheetFiltersTheList() throws Exception {
        CategoryDetail activity = categoryDetail("11");
        Stubs.await(() -> activity.contents.size() == 3);
        shadowOf(activity).clickMenuItem(R.id.navigation_sub_category);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 of the sheet is the Classics sub-category from the intent's data extra.
        View classics = row(activity.subCategoryDialog.recyclerView, 1);
        assertEquals("Classics", text(classics, R.id.categoryName));
        classics.performClick();
        // The loading flag clearing means the filtered list has replaced the three books with two.
        Stubs.await(() -> !activity.loading);
        assertEquals(2, activity.contents.size());
        assertEquals("107", activity.contents.get(1).get("id_konten"));
    }

    @Test
    public void aHomeSectionListsItsBooks() throws Exception {
        Intent intent = new Intent().putExtra("title", "New arrivals").putExtra("id", "1");
        SectionDetail activity = Robolectric.buildActivity(SectionDetail.class, intent).setup().get();
        Stubs.await(() -> activity.items.size() == 4);
        // The section's title extra is shown in the action bar's custom view.
        assertEquals("New arrivals", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals("The Lighthouse Keeper's Diary", text(row(activity.recyclerView, 0), R.id.bookTitle));

        // pulled, the section pages on from its first page until all its books are in
        activity.pageSize = 3;
        pull(activity.swipeRefreshLayout);
        Stubs.await(() -> activity.items.size() >= 3);
        // Laying the rows out lets the list reach its end and ask for the page holding the fourth
        // book.
        row(activity.recyclerView, 0);
        Stubs.await(() -> activity.items.size() == 4);
    }

    /** A loan of the book, as borrowing leaves it on the server. */
    public static void lend(Backend backend, String idUser, String idKonten, int daysLeft) throws Exception {
        // Dates are ISO strings from LocalDate.toString; with daysLeft 7 the return date is one
        // week after today's loan date.
        backend.list("loans").put(new JSONObject().put("id_pinjam", backend.nextId("loan")).put("id_user", idUser).put("id_konten", idKonten)
                .put("tgl_pinjam", LocalDate.now().toString()).put("tgl_kembali", LocalDate.now().plusDays(daysLeft).toString()));
    }

    /** The Reader's extras hold every key its loadBookData reads. */
    public static void assertReaderExtras(Intent intent, boolean readMode) throws Exception {
        assertEquals(Reader.class.getName(), intent.getComponent().getClassName());
        JSONObject data = new JSONObject(intent.getStringExtra("data"));
        JSONObject result = new JSONObject(intent.getStringExtra("result"));
        // Each getString and getInt throws a JSONException when its key is missing or cannot be
        // read as that type, so these calls are the assertions even though their values go unused.
        for (String key : new String[]{"penulis", "penerbit", "isbn", "cover_file", "id", "judul", "nama_android_file",
                "tahun_terbit", "mla_style", "chicago_style", "turabian_style", "apa_style", "harvard_style", "ieee_style"}) {
            data.getString(key);
        }
        data.getInt("halaman_romawi");
        result.getString("file_anotasi");
        result.getString("nama_anotasi");
        result.getString("bahasa");
        for (String key : new String[]{"page_index", "copyDaftarPustaka", "copyTextInfo", "bacakan"}) {
            result.getInt(key);
        }
        // With a default of true, a missing read_mode extra passes only when read mode is
        // expected.
        assertEquals(readMode, intent.getBooleanExtra("read_mode", true));
        // Only a reading session carries id_baca; the search path opens the Reader without one.
        if (readMode) {
            result.getString("id_baca");
        }
    }

    private Search search(String keyword) {
        Search activity = Robolectric.buildActivity(Search.class).setup().get();
        activity.searchInput.setText(keyword);
        // Firing IME_ACTION_SEARCH on the input runs the search as the keyboard's search key
        // would.
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return activity;
    }

    @Test
    public void aSearchShowsBooksAndSentencesOfShelvedBooksThatOpenAtTheirPage() throws Exception {
        // The lent book is on user 1's shelf, so its sentences can appear in the sentence tab.
        lend(backend, "1", "101", 7);
        Search activity = search("river");
        // The sentence tab's fragment and list are awaited, so the assertions below run only after
        // the search has answered.
        Stubs.await(() -> activity.sentenceFragment != null && activity.sentenceFragment.recyclerView != null);
        assertEquals(activity.getString(R.string.search_sentence_result), activity.tabLayout.getTabAt(1).getText().toString());
        View book = row(activity.resultFragment.recyclerView, 0);
        assertEquals("The River Lantern", text(book, R.id.bookTitle));
        book.performClick();
        assertEquals("101", started(activity).getStringExtra("id"));

        assertEquals(2, activity.sentenceFragment.results.size());
        View sentence = row(activity.sentenceFragment.recyclerView, 1);
        assertTrue(text(sentence, R.id.sentence).startsWith("The river was wide"));
        sentence.performClick();
        Intent read = started(activity);
        assertReaderExtras(read, false);
        // The sentence row opens the Reader at its matching page, with the keyword and search mode
        // passed along.
        assertEquals(2, read.getIntExtra("page_idx", -1));
        assertEquals("river", read.getStringExtra("keyword"));
        assertTrue(read.getBooleanExtra("search_mode", false));
        assertEquals("101", new JSONObject(read.getStringExtra("data")).getString("id"));
    }

    @Test
    public void aShortKeywordSendsNothingAWordWithNoHitsGivesEmptyTabsAndAFailedSearchEndsItsLoader() throws Exception {
        Search activity = search("abc");
        // A three-letter keyword is refused before any request, and the loader is left hidden.
        assertEquals(activity.getString(R.string.warning_keyword_length), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        activity.searchInput.setText("zebra");
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Stubs.await(() -> activity.sentenceFragment != null && activity.sentenceFragment.recyclerView != null);
        // A word with no hits still builds both tabs, each of them empty.
        assertEquals(0, activity.resultFragment.results.size());
        assertEquals(0, activity.sentenceFragment.recyclerView.getAdapter().getItemCount());
        Stubs.offline();
        // The repeated search goes out offline, so its failure must hide the loader again.
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Stubs.await(() -> failed(activity));
        assertEquals(View.GONE, activity.loadingView.getVisibility());
    }

    private ContentDetail detail(Intent intent) throws Exception {
        ContentDetail activity = Robolectric.buildActivity(ContentDetail.class, intent).setup().get();
        Stubs.await(() -> activity.loadingView.getParent() == null);
        return activity;
    }

    @Test
    public void aBookShowsItsDetailRelatedBooksAndDonors() throws Exception {
        // Adds a donor without a photo to book 104 on the backend before the screen loads, which
        // brings the donor list to three.
        backend.book("104").getJSONArray("donatur").put(new JSONObject().put("nama", "Hamba Allah").put("qty", 1));
        ContentDetail activity = detail(new Intent().putExtra("id", "104"));
        assertEquals("A Garden Under Glass", activity.titleView.getText().toString());
        assertEquals("Available 4 / 5", activity.stockView.getText().toString());
        assertEquals("Stars Over the Equator", text(row(activity.relatedList, 0), R.id.bookTitle));
        assertEquals(3, activity.donorList.size());
        // The read button first shows the donors in a dialog.
        activity.readButton.performClick();
        AlertDialog donors = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView grid = donors.findViewById(R.id.recyclerView);
        assertEquals("Dimas Pratama", text(row(grid, 0), R.id.fullname));
        assertEquals("2 " + activity.getString(R.string.eksemplar), text(row(grid, 1), R.id.eksemplar));
        // a row that showed a donor's photo, bound again to the donor without one, shows the app icon
        ImageView photo = row(grid, 0).findViewById(R.id.userImage);
        photo.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Binding holder 0 to position 2, the donor just added, checks that a reused row drops the
        // bitmap it showed before.
        grid.getAdapter().bindViewHolder(grid.findViewHolderForAdapterPosition(0), 2);
        assertEquals(R.mipmap.ic_launcher, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDeepLinkedBookIsSharedThroughALinkAndMarkedAsFavourite() throws Exception {
        // The book id comes from the deep link's query instead of an extra.
        ContentDetail activity = detail(new Intent(Intent.ACTION_VIEW, Uri.parse("weldelin://content_detail?id=102")));
        assertEquals("Island of Seven Winds", activity.titleView.getText().toString());
        // The first share creates a link on the backend, and the shared text carries that link's
        // token.
        shadowOf(activity).clickMenuItem(R.id.nav_share);
        Stubs.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The share starts a chooser, and the intent to be sent is inside its EXTRA_INTENT.
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        String token = backend.list("links").getJSONObject(0).getString("token");
        assertEquals("https://books.example/landing-page.php?t=" + token, share.getStringExtra(Intent.EXTRA_TEXT));
        // A second share still sends an ACTION_SEND intent.
        shadowOf(activity).clickMenuItem(R.id.nav_share);
        Stubs.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_SEND, started(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // Marking the favourite stores it on the backend and sets isFavorite.
        shadowOf(activity).clickMenuItem(R.id.nav_favorite);
        Stubs.await(() -> backend.data.optJSONArray("favorites").length() == 1);
        assertEquals("102", backend.list("favorites").getJSONObject(0).getString("id_konten"));
        assertTrue(activity.isFavorite);
    }

    @Test
    public void aBookRequestIsStoredAndAnEmptyTitleIsRefused() throws Exception {
        ContentRequest activity = Robolectric.buildActivity(ContentRequest.class).setup().get();
        activity.authorInput.setText("Ann Author");
        // With the title empty the request is refused and the error is set on the title field.
        activity.sendButton.performClick();
        assertEquals(activity.getString(R.string.validate_book_title), activity.titleInput.getError().toString());
        activity.titleInput.setText("Rivers of the World");
        activity.yearInput.setText("2015");
        activity.sendButton.performClick();
        // A stored request clears the title field, so the cleared field marks the end of the send.
        Stubs.await(() -> activity.titleInput.getText().length() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Rivers of the World"));
        JSONObject request = backend.list("book_requests").getJSONObject(0);
        assertEquals("Ann Author", request.getString("penulis"));
        assertEquals("2015", request.getString("tahun"));
        activity.titleInput.setText("Deserts of the World");
        // Only the title is typed again; the second request is stored after the first one.
        activity.sendButton.performClick();
        Stubs.await(() -> backend.data.optJSONArray("book_requests").length() == 2);
        assertEquals("Deserts of the World", backend.list("book_requests").getJSONObject(1).getString("judul"));
    }
}
