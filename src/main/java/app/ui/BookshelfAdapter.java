/*
 * Shows the user's borrowed books as RecyclerView rows with cover, title and author. Each bind
 * copies fields of the row's map into two JSON objects: one of book metadata and citation styles,
 * one of annotation and reading options. Both go, with the book id and position, to a
 * ReturnBookListener on the row body, while the return button gets a ReturnClickListener with the
 * loan id and position. Context, ApiClient and the item list are public fields that callbacks
 * reach through the adapter, as ReturnResponseCallback does.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.LoadingDialog;
import app.util.ApiClient;
import app.util.RoundedCornersTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ApiClient api;
    public OnReturnListener returnListener;
    public LoadingDialog dialogBuilder;
    public androidx.appcompat.app.AlertDialog dialog;
    /**
     * Row maps are keyed by the server's field names. ReturnResponseCallback removes entries from
     * this list directly, so it must be the same list the rows are drawn from.
     */
    public ArrayList<HashMap<String, String>> items;

    public BookshelfAdapter(ArrayList<HashMap<String, String>> items, final Context context, OnReturnListener returnListener) {
        this.context = context;
        this.items = items;
        api = ApiClient.getInstance(context);
        this.returnListener = returnListener;
        dialogBuilder = new LoadingDialog(this.context);
        // create() runs once here, so every row of this adapter shares one dialog instance.
        dialog = dialogBuilder.create();
    }

    public class BookshelfViewHolder extends RecyclerView.ViewHolder {
        public ImageView bookCover;
        public TextView title;
        public TextView author;
        public ImageButton returnButton;
        public RelativeLayout container;

        public BookshelfViewHolder(View view) {
            super(view);
            bookCover = view.findViewById(R.id.bookCover);
            title = view.findViewById(R.id.bookTitle);
            author = view.findViewById(R.id.bookAuthor);
            returnButton = view.findViewById(R.id.btnReturn);
            container = view.findViewById(R.id.container);
        }
    }

    public interface OnReturnListener {
        public void onReturn(String idPinjam, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.bookshelf_item, parent, false);
        return new BookshelfViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The position is the index at bind time and the listeners keep it. After a removal, the
        // rows that follow must be rebound before their listeners hold the new index.
        HashMap<String, String> item = items.get(position);
        final String bookId = item.get("id"); //id buku
        final String title = item.get("judul_buku");
        final String author = item.get("nama_penulis");
        final String idPinjam = item.get("id_pinjam");

        JSONObject annotationJson;
        try {
            annotationJson = new JSONObject();
            // In org.json, put with a null value removes the name, so a key missing from the map
            // is left out of the JSON rather than stored as null.
            annotationJson.put("file_anotasi", item.get("url_anotasi"));
            annotationJson.put("nama_anotasi", item.get("anotasi"));
            // The page index starts at 0 for every row.
            annotationJson.put("page_index", 0);
            annotationJson.put("copyDaftarPustaka", item.get("copyDaftarPustaka"));
            annotationJson.put("copyTextInfo", item.get("copyTextInfo")); //copy text info buku
            annotationJson.put("bacakan", item.get("bacakan"));
            annotationJson.put("bahasa", item.get("bahasa"));

            // Several map keys are renamed for the reader: "nama_penulis" becomes "penulis",
            // "cover" becomes "cover_file", "judul_buku" becomes "judul" and "filename" becomes
            // "nama_android_file".
            JSONObject bookJson = new JSONObject();
            bookJson.put("halaman_romawi", item.get("halaman_romawi"));
            bookJson.put("penulis", item.get("nama_penulis"));
            bookJson.put("penerbit", item.get("nama_penerbit"));
            bookJson.put("isbn", item.get("isbn"));
            bookJson.put("cover_file", item.get("cover"));
            bookJson.put("id", item.get("id"));
            bookJson.put("judul", item.get("judul_buku"));
            bookJson.put("nama_android_file", item.get("filename"));
            bookJson.put("tahun_terbit", item.get("tahun_terbit"));

            //data citation
            bookJson.put("mla_style", item.get("mla_style"));
            bookJson.put("chicago_style", item.get("chicago_style"));
            bookJson.put("turabian_style", item.get("turabian_style"));
            bookJson.put("apa_style", item.get("apa_style"));
            bookJson.put("harvard_style", item.get("harvard_style"));
            bookJson.put("ieee_style", item.get("ieee_style"));

            BookshelfViewHolder bookshelfHolder = (BookshelfViewHolder) holder;
            bookshelfHolder.title.setText(title);
            bookshelfHolder.author.setText(author);

            RequestCreator coverRequest = Picasso.get().load(item.get("cover"));
            coverRequest.fit();
            coverRequest.centerCrop();
            coverRequest.transform(new RoundedCornersTransform(22, 0));
            coverRequest.into(bookshelfHolder.bookCover);

            // The return button and the row body get separate listeners, so tapping the button
            // does not also fire the row's handler.
            bookshelfHolder.returnButton.setOnClickListener(new ReturnClickListener(this, idPinjam, position));

            bookshelfHolder.container.setOnClickListener(new ReturnBookListener(this, bookId, bookJson, annotationJson, position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
