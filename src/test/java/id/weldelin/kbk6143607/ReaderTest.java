/*
 * Robolectric tests of the Reader activity, which shows a book's PDF in the PlugPDF viewer,
 * together with static helpers that other test classes import. start brings up the Backend with
 * user 1 signed in and gives ShadowMediaPlayer a media length so the reader's sounds can be
 * prepared. call and post send form requests through the shared ApiClient and block until an
 * answer comes. fromDetail builds the intent that ContentDetail would send, and controller waits
 * for the first page to show. The touch helpers turn a word's character box on the shown page into
 * view coordinates and feed MotionEvents to readerView, so annotation tools act on real text
 * positions, and most steps idle the main looper before anything is asserted.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BookshelfAdapter;
import app.ui.ReturnBookListener;
import app.util.ApiClient;
import backend.Backend;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool.AnnotToolType;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay.PageDisplayMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    Backend backend;
    /**
     * Static so that static helpers and other test classes can use it; set again on every start.
     */
    static Context app;

    @Before
    public void setUp() throws Exception {
        backend = start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The stubs server, user 1 signed in, and media info for the reader's sounds. */
    static Backend start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend backend = Stubs.startBackend();
        Stubs.signIn(backend, "1");
        // Every media source reports a 1000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return backend;
    }

    /**
     * fields are name and value pairs: "id_konten", "101" becomes one form field. An odd count
     * fails at fields[i + 1].
     */
    static JSONObject call(String endpoint, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return post(endpoint, form.build());
    }

    /**
     * Both callbacks store into the one-element array, which lets the anonymous class write to a
     * local. A failure answer is therefore returned just like a success, and the caller must check
     * it; the wait blocks until either arrives.
     */
    static JSONObject post(String endpoint, RequestBody body) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        ApiClient.getInstance(app).post("https://books.example/api/wl/" + endpoint, body, new ApiClient.ApiCallback() {
            public void onSuccess(JSONObject r) { answer[0] = r; }
            public void onFailure(JSONObject r) { answer[0] = r; }
        }, null);
        Stubs.await(() -> answer[0] != null);
        return answer[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fixed 480 by 800 measure and layout makes the RecyclerView bind the rows that fit, since
     * it creates no view holders until it is laid out.
     */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Idles and lays out first so that the row's view holder exists. A position outside the
     * laid-out 800 pixels has no holder, and itemView then throws.
     */
    static View row(RecyclerView list, int position) {
        idle();
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Waits for any toast and returns the latest one, so a toast left from an earlier step
     * satisfies the wait at once.
     */
    static String toast() throws Exception {
        Stubs.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The extras ContentDetail gives the reader after requestBaca. */
    static Intent fromDetail(String id) throws Exception {
        JSONObject detail = call("detailKonten", "id_konten", id);
        // Both requests go through the API as the signed-in user. requestBaca also opens the
        // reading session that reading() later inspects.
        JSONObject read = call("requestBaca", "id_konten", id);
        return new Intent(app, Reader.class).putExtra("result", read.toString()).putExtra("data", detail.getJSONObject("data").toString());
    }

    /** The reader started with these extras, once its first page shows. */
    static ActivityController<Reader> controller(Intent intent) throws Exception {
        ActivityController<Reader> controller = Robolectric.buildActivity(Reader.class, intent).setup();
        Reader reader = controller.get();
        try {
            Stubs.await(() -> !reader.firstPageLoad && reader.loadingLayout.getVisibility() == View.GONE);
        } catch (AssertionError e) {
            // On timeout, the error adds whether the document opened, whether the activity is
            // finishing, and the latest toast.
            throw new AssertionError("the first page did not show: opened " + reader.documentOpened + ", finishing " + reader.isFinishing() + ", toast " + ShadowToast.getTextOfLatestToast());
        }
        return controller;
    }

    static Reader open(Intent intent) throws Exception {
        return controller(intent).get();
    }

    /**
     * Idles first so that a dialog shown by posted work exists. If nothing new appeared, the
     * latest dialog may be one left from an earlier step.
     */
    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs the drawer item's action directly, without opening the drawer.
     */
    static void drawer(Reader reader, int id) {
        reader.navigationView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void page(Reader reader, int page) {
        reader.readerView.goToPage(page);
        idle();
    }

    /** Screen point of a word's character on the shown page, as the reader view lays the page out. */
    static float[] point(Reader reader, String word, int offset) {
        PDFDocument.Page page = reader.readerView.getDocument().getPage(reader.readerView.getPageIdx());
        float w = reader.readerView.getWidth(), h = reader.readerView.getHeight();
        // The page is fitted into the view with its aspect kept: scale is the smaller ratio, and
        // the leftover space is split evenly as margins. For example, a 600 by 800 page in a 480
        // by 800 view scales by 0.8 to 480 by 640, leaving 80 above and below, so a character
        // centred at (100, 100) lands at (80, 160). The scale is 1 while the view has no size yet.
        float scale = w > 0 && h > 0 ? Math.min(w / page.width, h / page.height) : 1;
        // offset counts characters from the first occurrence of word in the page text; a word
        // missing from the page gives -1 plus offset.
        RectF rect = page.charRects[page.text.indexOf(word) + offset];
        return new float[]{(w - page.width * scale) / 2 + rect.centerX() * scale, (h - page.height * scale) / 2 + rect.centerY() * scale};
    }

    static void touch(Reader reader, int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        reader.readerView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    static void tap(Reader reader, String word) {
        touch(reader, MotionEvent.ACTION_DOWN, point(reader, word, 0));
        touch(reader, MotionEvent.ACTION_UP, point(reader, word, 0));
        idle();
    }

    /** Drags over a word of the shown page with the current tool. */
    static void drag(Reader reader, String word) {
        touch(reader, MotionEvent.ACTION_DOWN, point(reader, word, 0));
        // Moves from the first character of the word to its last, so the tool covers the whole
        // word.
        touch(reader, MotionEvent.ACTION_MOVE, point(reader, word, word.length() - 1));
        touch(reader, MotionEvent.ACTION_UP, point(reader, word, word.length() - 1));
        idle();
    }

    static void longPress(Reader reader, String word) {
        touch(reader, MotionEvent.ACTION_DOWN, point(reader, word, 0));
        // One second of looper time between down and up is longer than the platform's long-press
        // timeout, so the long press fires. There is no idle after up; the caller's dialog()
        // idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(reader, MotionEvent.ACTION_UP, point(reader, word, 0));
    }

    /**
     * Gathers the annotations of every page in page order, so an index counts across pages.
     */
    static List<BaseAnnot> annots(Reader reader) {
        List<BaseAnnot> annots = new ArrayList<>();
        for (int i = 0; i < reader.readerView.getPageCount(); i++) {
            annots.addAll(reader.readerView.getDocument().getAnnots(i));
        }
        return annots;
    }

    /**
     * Back opens a confirmation dialog, OK on it closes the book, and the helper waits until the
     * activity finishes.
     */
    static void closeBook(Reader reader) throws Exception {
        reader.onBackPressed();
        click(dialog(), R.id.btnOK);
        Stubs.await(reader::isFinishing);
    }

    static String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The latest reading session on the server. */
    JSONObject reading() {
        org.json.JSONArray readings = backend.data.optJSONArray("readings");
        // The last element of readings is the most recent session.
        return readings.optJSONObject(readings.length() - 1);
    }

    @Test
    public void opensTheBookFromTheDetailScreen() throws Exception {
        Reader reader = open(fromDetail("101"));
        // Book 101 has four pages in the stub data, and the label is one-based.
        assertEquals(4, reader.readerView.getPageCount());
        assertEquals("1 / 4", reader.pageNumberView.getText().toString());
        assertEquals("The River Lantern", reader.bookTitleView.getText().toString());
        assertTrue(reading().getBoolean("open"));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndEndsTheReadingSession() throws Exception {
        Intent intent = fromDetail("101");
        // With teks removed after the read request, the reader cannot stream the book. It finishes
        // with the stream error and closes the reading session.
        backend.book("101").remove("teks");
        Reader reader = Robolectric.buildActivity(Reader.class, intent).setup().get();
        Stubs.await(reader::isFinishing);
        assertEquals(reader.getString(R.string.error_book_stream), toast());
        assertFalse(reading().getBoolean("open"));
    }

    @Test
    public void opensFromTheShelfWithoutAReadingSession() throws Exception {
        // Borrowing puts the book on the shelf. A BookshelfAdapter row is then bound by hand, and
        // its click listener supplies the book and annotation JSON that a tap on the shelf would
        // pass.
        call("requestPinjam", "id_konten", "104");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        ApiClient.getInstance(app).fillList(rows, call("storeUserKonten").getJSONArray("data"));
        BookshelfAdapter adapter = new BookshelfAdapter(rows, app, null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        ReturnBookListener row = (ReturnBookListener) shadowOf((View) holder.itemView.findViewById(R.id.container)).getOnClickListener();
        Reader reader = open(new Intent(app, Reader.class).putExtra("read_mode", false)
                .putExtra("data", row.bookJson.toString()).putExtra("result", row.annotationJson.toString()));
        assertEquals("A Garden Under Glass", reader.bookTitleView.getText().toString());
        // With read_mode false there is no status timer, and closing leaves no reading row for
        // user 1.
        assertNull(reader.statusUpdateTimer);
        closeBook(reader);
        assertTrue(backend.where("readings", "id_user", "1").isEmpty());
    }

    @Test
    public void pagesWithTheSeekBarAndChangesTheViewFromTheDrawer() throws Exception {
        Reader reader = open(fromDetail("101"));
        // Progress is zero-based, so 3 shows "4 / 4" at once, but the viewer only moves when
        // tracking stops.
        reader.pageSeekBar.setProgress(3);
        assertEquals("4 / 4", reader.pageNumberView.getText().toString());
        shadowOf(reader.pageSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(reader.pageSeekBar);
        idle();
        assertEquals(3, reader.readerView.getPageIdx());
        drawer(reader, R.id.nav_layout_horizontal);
        assertEquals(PageDisplayMode.HORIZONTAL, reader.readerView.getPageDisplayMode());
        // The horizontal mode is also stored in PropertyManager as the mode to return to after
        // thumbnails.
        assertEquals(PageDisplayMode.HORIZONTAL, PropertyManager.getPageDisplayModeAfterThumbnail());
        drawer(reader, R.id.nav_layout_thumbnail);
        assertEquals(PageDisplayMode.THUMBNAIL, reader.readerView.getPageDisplayMode());
        ((Switch) reader.navigationView.getMenu().findItem(R.id.nav_night_mode).getActionView()).setChecked(true);
        assertTrue(PropertyManager.isEnableNightMode());
    }

    @Test
    public void searchFindsTheWordsPagesForwardAndBack() throws Exception {
        Reader reader = open(fromDetail("101"));
        shadowOf(reader).clickMenuItem(R.id.navigation_search);
        assertEquals(View.VISIBLE, reader.searchBar.getVisibility());
        // With an empty keyword, Next does nothing and the page stays at 0.
        reader.nextSearchButton.performClick();
        assertEquals(0, reader.readerView.getPageIdx());
        reader.searchKeyword.setText("lantern");
        // "lantern" is found forward at page index 1, then 2, and Previous goes back to 1. The
        // label shows index plus one, for example "2 / 4".
        View[] clicks = {reader.nextSearchButton, reader.nextSearchButton, reader.previousSearchButton};
        int[] pages = {1, 2, 1};
        for (int i = 0; i < clicks.length; i++) {
            clicks[i].performClick();
            idle();
            assertEquals(pages[i] + 1 + " / 4", reader.pageNumberView.getText().toString());
        }
    }

    @Test
    public void annotatesWithEachToolInTheChosenColourAndDeletesOnLongPress() throws Exception {
        Reader reader = open(fromDetail("101"));
        drawer(reader, R.id.nav_annotation_settings);
        click(dialog(), R.id.settingsUnderline);
        // The colour picker for underline is the first fragment in the support manager, and its
        // positive button confirms the choice.
        DialogFragment picker = (DialogFragment) reader.getSupportFragmentManager().getFragments().get(0);
        ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Each tool works on a different word of the first page, so annotation i is the one made
        // with tool i.
        int[] tools = {R.id.nav_text_highlight, R.id.nav_text_underline, R.id.nav_text_strike, R.id.nav_text_ink};
        String[] words = {"Preface", "story", "river", "written"};
        List<AnnotToolType> types = new ArrayList<>();
        for (int i = 0; i < tools.length; i++) {
            drawer(reader, tools[i]);
            drag(reader, words[i]);
            types.add(annots(reader).get(i).getType());
        }
        assertEquals(Arrays.asList(AnnotToolType.HIGHLIGHT, AnnotToolType.UNDERLINE, AnnotToolType.STRIKEOUT, AnnotToolType.INK), types);
        // After the confirmed pick, the underline carries colorHighlight, while the strikeout
        // keeps colorStrike.
        assertEquals(reader.getColor(R.color.colorHighlight), annots(reader).get(1).getColor());
        assertEquals(reader.getColor(R.color.colorStrike), annots(reader).get(2).getColor());
        // Deleting the highlight on "Preface" shifts the list, so the underline becomes index 0.
        longPress(reader, "Preface");
        click(dialog(), R.id.annotationDelete);
        assertEquals(AnnotToolType.UNDERLINE, annots(reader).get(0).getType());
    }

    @Test
    public void writesEditsAndDeletesANote() throws Exception {
        Reader reader = open(fromDetail("101"));
        drawer(reader, R.id.nav_text_comment);
        // With the note tool, a tap on a word opens the editor. Tapping the same word again
        // reopens it with the saved text, and Save updates the same AnnotNote object.
        tap(reader, "story");
        Dialog editor = dialog();
        ((EditText) editor.findViewById(R.id.noteTitle)).setText("Where");
        ((EditText) editor.findViewById(R.id.noteText)).setText("The jetty");
        click(editor, R.id.btnSave);
        AnnotNote note = (AnnotNote) annots(reader).get(0);
        assertEquals("Where", note.getTitle());
        tap(reader, "story");
        EditText text = dialog().findViewById(R.id.noteText);
        assertEquals("The jetty", text.getText().toString());
        text.setText("The old jetty");
        click(dialog(), R.id.btnSave);
        assertEquals("The old jetty", note.getContents());
        tap(reader, "story");
        click(dialog(), R.id.btnDelete);
        assertTrue(annots(reader).isEmpty());
    }

    @Test
    public void sharesAnAnnotationThatIsDrawnOnThePartnersCopy() throws Exception {
        // The controller is kept so the sharer's activity can be destroyed before the partner
        // opens the same book.
        ActivityController<Reader> mine = controller(fromDetail("101"));
        Reader reader = mine.get();
        drawer(reader, R.id.nav_text_highlight);
        drag(reader, "story");
        longPress(reader, "story");
        click(dialog(), R.id.annotationShare);
        // The share dialog lists partners, and user 1 has one.
        RecyclerView list = dialog().findViewById(R.id.recyclerView);
        Stubs.await(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.actionView).performClick();
        assertEquals("Annotation sent to Citra Dewi", toast());
        mine.pause().stop().destroy();

        Stubs.signIn(backend, "3");
        Reader partner = open(fromDetail("101"));
        // Pushes for user 3 are delivered while the book is open, so the shared highlight is drawn
        // into the open document with the same rectangles.
        Stubs.deliverPushes(backend, "3");
        Stubs.await(() -> annots(partner).size() == 1);
        assertEquals(AnnotToolType.HIGHLIGHT, annots(partner).get(0).getType());
        assertEquals(annots(reader).get(0).getRects(), annots(partner).get(0).getRects());
    }

    @Test
    public void copiesSelectedTextWithItsReferenceWhileTheQuotaLasts() throws Exception {
        Reader reader = open(fromDetail("101"));
        // "lantern" is on page index 1. The first Copy shows the quota dialog with 3 allowed; the
        // second copies the text, a blank line and the page reference, and the server then reports
        // 2 left through requestBaca.
        page(reader, 1);
        drawer(reader, R.id.nav_text_select);
        drag(reader, "lantern");
        click(dialog(), R.id.btnCopy);
        Stubs.await(() -> dialog().findViewById(R.id.totalAllowed) != null);
        assertEquals("3", ((TextView) dialog().findViewById(R.id.totalAllowed)).getText().toString());
        click(dialog(), R.id.btnCopy);
        assertEquals(reader.getString(R.string.text_copied), toast());
        assertTrue(clipboard().startsWith("lantern\n\n"));
        assertTrue(clipboard().contains(reader.getString(R.string.book_page) + "1\n"));
        assertEquals("lantern", backend.find("quotes", "id_user", "1").getString("text"));
        assertEquals(2, call("requestBaca", "id_konten", "101").getInt("copyTextInfo"));
    }

    @Test
    public void copyIsRefusedWhenTheQuotaIsUsedUp() throws Exception {
        // With a zero copy quota, Copy is refused with a toast and no quote is stored.
        backend.book("101").put("kuota_salin", 0);
        Reader reader = open(fromDetail("101"));
        drawer(reader, R.id.nav_text_select);
        drag(reader, "Preface");
        click(dialog(), R.id.btnCopy);
        assertEquals("You have used up the copy quota of this book", toast());
        assertTrue(backend.where("quotes", null, null).isEmpty());
    }

    @Test
    public void readsTheSelectionAloudOnlyWhenTheBookAllowsIt() throws Exception {
        Reader reader = open(fromDetail("101"));
        drawer(reader, R.id.nav_text_select);
        drag(reader, "Preface");
        // The TTS engine's init is completed by hand. Book 101 sets English, so Speech speaks the
        // selection.
        shadowOf(reader.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ENGLISH, shadowOf(reader.tts).getCurrentLanguage());
        click(dialog(), R.id.btnSpeech);
        assertEquals("Preface", shadowOf(reader.tts).getLastSpokenText());

        // For book 106, Speech is clicked before init, and init then sets Indonesian; nothing is
        // spoken.
        Reader refused = open(fromDetail("106"));
        drawer(refused, R.id.nav_text_select);
        drag(refused, "Cloves");
        click(dialog(), R.id.btnSpeech);
        shadowOf(refused.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("in", "ID"), shadowOf(refused.tts).getCurrentLanguage());
        assertNull(shadowOf(refused.tts).getLastSpokenText());
    }

    @Test
    public void citesTheBookInAChosenStyle() throws Exception {
        Intent intent = fromDetail("101");
        // ieee_style "N/A" hides the IEEE option while APA stays visible.
        intent.putExtra("data", new JSONObject(intent.getStringExtra("data")).put("ieee_style", "N/A").toString());
        Reader reader = open(intent);
        reader.citationsView.performClick();
        Dialog cite = dialog();
        assertEquals(View.GONE, cite.findViewById(R.id.citeIEE).getVisibility());
        assertEquals(View.VISIBLE, cite.findViewById(R.id.citeAPA).getVisibility());
        click(cite, R.id.citeMLA);
        assertEquals(reader.getString(R.string.citation_mla), ((TextView) cite.findViewById(R.id.styleName)).getText().toString());
        click(cite, R.id.btnCopy);
        // Copy puts the MLA form, built from the author, title, publisher and year, into the
        // clipboard, with the title wrapped in i tags.
        assertEquals("Wulandari, Sari. <i>The River Lantern</i>. Pustaka Timur, 2019.", clipboard());
        assertEquals(reader.getString(R.string.citation_copied), toast());
    }

    @Test
    public void keepsTheSessionAliveAndEndsItAfterThirtyIdleMinutes() throws Exception {
        Reader reader = open(fromDetail("101"));
        // Marking last_seen means that a change proves an update was sent within 61 seconds of
        // looper time. Thirty further idle minutes then close the book and the session.
        reading().put("last_seen", "before");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Stubs.await(() -> !reading().optString("last_seen").equals("before"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        Stubs.await(reader::isFinishing);
        assertFalse(reading().getBoolean("open"));
    }

    @Test
    public void anAnnotationSurvivesCloseAndReopenAndItsDeletionToo() throws Exception {
        Reader reader = open(fromDetail("101"));
        drawer(reader, R.id.nav_text_highlight);
        drag(reader, "story");
        page(reader, 2);
        closeBook(reader);
        // Closing saves the page index and an annotation file named after the user and the book.
        // Reopening restores both, and once the only annotation is deleted, closing removes the
        // file.
        assertEquals(2, reading().getInt("page_index"));
        assertTrue(backend.files.containsKey("anotasi-1-101.xfdf"));

        Reader again = open(fromDetail("101"));
        assertEquals(2, again.readerView.getPageIdx());
        assertEquals(annots(reader).get(0).getRects(), annots(again).get(0).getRects());
        page(again, 0);
        longPress(again, "story");
        click(dialog(), R.id.annotationDelete);
        closeBook(again);
        assertFalse(backend.files.containsKey("anotasi-1-101.xfdf"));
    }

    @Test
    public void backWhileTheBookIsLoadingClosesWithoutACrash() throws Exception {
        // Built without waiting for the first page, so the book may still be loading when the
        // broadcast and the back press arrive.
        Reader loading = Robolectric.buildActivity(Reader.class, fromDetail("101")).setup().get();
        // an invitation heard before the book has opened, and so before its sounds exist
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROADCAST_NEW_DISCUSSION").putExtra("sender", "Citra Dewi")
                .putExtra("id_session", "1").putExtra("title", "Discussion").putExtra("message", "Chapter one?")
                .putExtra("sender_image", backend.photo(backend.user("3"))));
        // The invitation dialog shows even though the book has not opened.
        assertTrue(dialog().isShowing());
        closeBook(loading);
        Stubs.await(() -> !reading().optBoolean("open"));
        // Book 102 in shelf mode is likewise closed while it loads.
        closeBook(Robolectric.buildActivity(Reader.class, fromDetail("102").putExtra("read_mode", false)).setup().get());
    }
}
