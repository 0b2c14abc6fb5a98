/*
 * Checks a shelf book's loan when its row is tapped. It shows the adapter's loading dialog and
 * posts the book's id_konten. The answer goes to a ReturnResponseCallback built over this
 * listener, which can read the book data and position kept here.
 */
package app.ui;

import android.view.View;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * Tap on a shelf row: asks the server whether the loan of this book is still valid. The answer,
 * handled by ReturnResponseCallback, opens the reader or drops the row.
 */
public class ReturnBookListener implements View.OnClickListener {
    public final BookshelfAdapter adapter;
    public final String bookId;
    /**
     * Not used here; it reaches ReturnResponseCallback through this listener.
     */
    public final JSONObject bookJson;
    public final JSONObject annotationJson;
    /**
     * The row's position when it was bound, kept for the callback.
     */
    public final int position;

    public ReturnBookListener(BookshelfAdapter adapter, String bookId, JSONObject bookJson, JSONObject annotationJson, int position) {
        this.adapter = adapter;
        this.bookId = bookId;
        this.bookJson = bookJson;
        this.annotationJson = annotationJson;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The adapter's loading dialog stays up until the answer arrives; the client dismisses it.
        adapter.dialog.show();

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_konten", bookId);

        // Only id_konten is sent; the loading dialog is passed along so the client can close it
        // when the answer arrives.
        adapter.api.post("https://books.example/api/wl/cekMasaPinjam", formBody.build(), new ReturnResponseCallback(this), adapter.dialog);
    }
}
