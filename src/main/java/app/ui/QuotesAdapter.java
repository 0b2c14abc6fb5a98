/*
 * Binds one book's quotes into quotes_item rows. Each row shows the quote text and a source block
 * built from the row's page and the shared bookInfo map. The adapter only reads items and
 * bookInfo, which both belong to the caller.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The quotes of one book ("text" and "page"), each shown with the book's details from bookInfo
 * ("title", "author", "publisher", "year", "isbn").
 */
public class QuotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> items;
	public Context context;
	/**
	 * Shared by every row, so the same details appear under each quote.
	 */
	public HashMap<String, String> bookInfo;

	public QuotesAdapter(ArrayList<HashMap<String, String>> data, Context ctx, HashMap<String, String> bookInfo) {
		this.items = data;
		this.context = ctx;
		this.bookInfo = bookInfo;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.quotes_item, parent, false);

		return new QuotesViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		HashMap<String, String> row = items.get(position);

		QuotesViewHolder vc = (QuotesViewHolder) holder;
		vc.text.setText(row.get("text"));
		// Six lines joined by "\n", each value right after its label string with no space added
		// here; only the page comes from the row.
		vc.source.setText(context.getString(R.string.book_page) + row.get("page")
				+ "\n" + context.getString(R.string.book_title) + bookInfo.get("title")
				+ "\n" + context.getString(R.string.book_author) + bookInfo.get("author")
				+ "\n" + context.getString(R.string.book_publisher) + bookInfo.get("publisher")
				+ "\n" + context.getString(R.string.book_year) + bookInfo.get("year")
				+ "\n" + context.getString(R.string.book_isbn) + bookInfo.get("isbn"));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class QuotesViewHolder extends RecyclerView.ViewHolder {
		public TextView text;
		public TextView source;

		public QuotesViewHolder(View view) {
			super(view);
			this.text = view.findViewById(R.id.quoteText);
			this.source = view.findViewById(R.id.quoteSource);
		}
	}
}
