/*
 * Shows book rows from a list of string maps, one row per entry. Each row is inflated into a
 * BookViewHolder and filled with the title, author, publisher, a cover and a stock line. The cover
 * is loaded through Picasso with rounded corners, from img_file or else from cover_file. Tapping a
 * row starts ContentDetail with the row's id_konten as the "id" extra.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.util.ApiClient;
import app.util.RoundedCornersTransform;
import id.weldelin.kbk6143607.ContentDetail;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The caller's list is stored as given, so later changes made through it show only after a
	 * notify call.
	 */
	public ArrayList<HashMap<String, String>> items;
	public Context context;
	public ApiClient apiClient;

	public BookListAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.items = data;
		this.context = ctx;
		this.apiClient = ApiClient.getInstance(ctx);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.content_scroll_item, parent, false);

		return new BookViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final HashMap<String, String> row = items.get(position);

		BookViewHolder bookHolder = (BookViewHolder) holder;
		String judul = row.get("judul");
		String penulis = row.get("penulis");
		String penerbit = row.get("penerbit");
		String cover = row.get("img_file");
		// Final so the click listener below can capture it. Each bind installs a new listener that
		// carries the id of the row now shown.
		final String id = row.get("id_konten");
		String stok = row.get("stok");
		String qty = row.get("qty");

		bookHolder.title.setText(judul);
		bookHolder.author.setText(penulis);
		bookHolder.publisher.setText(penerbit);

		// img_file must be non-null. Only values containing "https" are loaded; otherwise
		// cover_file is used if the key exists. With neither, the recycled image view is emptied.
		if (cover.contains("https")) {
			RequestCreator request = Picasso.get()
					.load(cover);
			request.fit();
			request.centerCrop();
			request.transform(new RoundedCornersTransform(22, 0));
			request.into(bookHolder.cover);
		} else {
			if (row.containsKey("cover_file")) {
				RequestCreator request = Picasso.get()
						.load(row.get("cover_file"));
				request.fit();
				request.centerCrop();
				request.transform(new RoundedCornersTransform(22, 0));
				request.into(bookHolder.cover);
			} else {
				Picasso.get().cancelRequest(bookHolder.cover);
				bookHolder.cover.setImageDrawable(null);
			}
		}

		// stok must parse as an integer, because a null or non-numeric value makes Integer.valueOf
		// throw. Example: stok "3" with qty "10" shows the available string followed by " 3 / 10".
		// A stok of "0" or below shows the out-of-stock string.
		if (Integer.valueOf(stok) > 0) {
			String messages = this.context.getString(R.string.available) + " " + stok + " / " + qty;
			bookHolder.stock.setText(messages);
		} else {
			bookHolder.stock.setText(this.context.getString(R.string.out_of_stock));
		}

		// Setting the listener replaces the one from an earlier bind of this recycled view, so a
		// tap opens the row last bound to it.
		bookHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent open = new Intent(context, ContentDetail.class);
				open.putExtra("id", id);
				context.startActivity(open);
			}
		});
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}
}
