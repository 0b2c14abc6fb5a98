/*
 * Binds one row per book into quote_item, showing title, author, a quote count read from the row's
 * JSON "quotes" string and a rounded cover. A tap hands the unparsed quotes string and the book's
 * details to Quotes as extras. The row map itself is never changed here.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.util.RoundedCornersTransform;
import id.weldelin.kbk6143607.Quotes;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user's quotes, one row per book: "judul", "penulis", "penerbit", "isbn", "tahun_terbit",
 * "img_file" and "quotes", a JSON array of the quotes taken from it. Tapping a row opens Quotes
 * on that book.
 */
public class QuoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> items;
	public Context context;

	public QuoteAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.items = data;
		this.context = ctx;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.quote_item, parent, false);

		return new QuoteViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Declared final so the tap listener reads this row's map even after the holder is reused.
		final HashMap<String, String> row = items.get(position);

		QuoteViewHolder vc = (QuoteViewHolder) holder;
		vc.title.setText(row.get("judul"));
		vc.author.setText(row.get("penulis"));

		// The count stays 0 when "quotes" is missing or does not parse as a JSON array, so a bad
		// row still binds.
		int count = 0;
		try {
			count = new JSONArray(row.get("quotes")).length();
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		// For example, three quotes give "3 " followed by the quotes label string.
		vc.count.setText(count + " " + context.getString(R.string.quotes));

		RequestCreator request = Picasso.get()
				.load(row.get("img_file"));
		request.fit();
		request.centerCrop();
		request.transform(new RoundedCornersTransform(22, 0));
		request.into(vc.cover);

		// "quotes" travels as the "data" extra, still a JSON string; the Indonesian map keys
		// become English extra names for Quotes.
		vc.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, Quotes.class);
				intent.putExtra("data", row.get("quotes"));
				intent.putExtra("title", row.get("judul"));
				intent.putExtra("author", row.get("penulis"));
				intent.putExtra("publisher", row.get("penerbit"));
				intent.putExtra("isbn", row.get("isbn"));
				intent.putExtra("year", row.get("tahun_terbit"));
				intent.putExtra("img_file", row.get("img_file"));
				context.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class QuoteViewHolder extends RecyclerView.ViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView author;
		public TextView count;

		public QuoteViewHolder(View view) {
			super(view);
			this.cover = view.findViewById(R.id.bookCover);
			this.title = view.findViewById(R.id.bookTitle);
			this.author = view.findViewById(R.id.bookAuthor);
			this.count = view.findViewById(R.id.quoteCount);
		}
	}
}
