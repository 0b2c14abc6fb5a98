/*
 * Renders content items as rows with cover, title, author and stock, and opens ContentDetail with
 * the item's "id_konten" value on tap. Each field is written only when its key is in the map, so
 * the adapter accepts maps that carry any subset of "judul", "penulis", "img_file" and "stok". The
 * stock line checks whether "stok" is the string "0", and otherwise reports the available count
 * against "qty".
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.RoundedCornersTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.ContentDetail;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> items;

    public ContentAdapter(ArrayList<HashMap<String, String>> items, final Context context) {
        this.items = items;
        this.context = context;
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView cover;
        public TextView title;
        public TextView author;
        public TextView stock;

        public ContentViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.bookCover);
            title = view.findViewById(R.id.bookTitle);
            author = view.findViewById(R.id.bookAuthor);
            stock = view.findViewById(R.id.bookStock);
            container = view.findViewById(R.id.container);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.content_home_item, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        HashMap<String, String> data = items.get(position);
        ContentViewHolder bookHolder = (ContentViewHolder) holder;
        // The id is captured here so the click handler does not need the map later.
        final String contentId = data.get("id_konten");

        // When a key is absent, that view keeps what it had from the layout or from the item this
        // holder last showed.
        if (data.containsKey("judul")) {
            bookHolder.title.setText(data.get("judul"));
        }
        if (data.containsKey("penulis")) {
            bookHolder.author.setText(data.get("penulis"));
        }
        if (data.containsKey("img_file")) {
            RequestCreator coverRequest = Picasso.get().load(data.get("img_file"));
            coverRequest.fit();
            coverRequest.centerCrop();
            // The cover is loaded only when "img_file" is present, and is cropped to fill the view
            // before the corners are rounded.
            coverRequest.transform(new RoundedCornersTransform(22, 0));
            coverRequest.into(bookHolder.cover);
        }
        if (data.containsKey("stok")) {
            // The comparison is on text, so only the exact string "0" counts as out of stock; "00"
            // or " 0" would show as available.
            if (data.get("stok").equals("0")) {
                bookHolder.stock.setText(context.getString(R.string.out_of_stock));
                bookHolder.stock.setTextColor(ContextCompat.getColor(context, R.color.colorWarning));
            } else {
                // For example, stok "3" and qty "10" give the available string followed by " 3 /
                // 10", in the primary color.
                bookHolder.stock.setText(context.getString(R.string.available) + " " + data.get("stok") + " / " + data.get("qty"));
                bookHolder.stock.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }

        bookHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contentDetail = new Intent(context, ContentDetail.class);
                // Only the content id is passed; ContentDetail gets nothing else from this row.
                contentDetail.putExtra("id", contentId);

                context.startActivity(contentDetail);
            }
        });
    }
}
