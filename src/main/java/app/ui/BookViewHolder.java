/*
 * Holds the views of one book item. They are looked up by id once, when the holder is created, so
 * BookListAdapter can refill them on every bind without searching the layout again.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk6143607.R;

public class BookViewHolder extends RecyclerView.ViewHolder {
	public ImageView cover;
	public TextView title;
	public TextView author;
	public TextView publisher;
	public TextView stock;
	/**
	 * Root view of the item; BookListAdapter gives it the row's click listener.
	 */
	public ConstraintLayout container;

	public BookViewHolder(View view) {
		super(view);

		this.cover = view.findViewById(R.id.bookCover);
		this.title = view.findViewById(R.id.bookTitle);
		this.author = view.findViewById(R.id.bookAuthor);
		this.publisher = view.findViewById(R.id.bookPublisher);
		this.stock = view.findViewById(R.id.bookStock);
		this.container = view.findViewById(R.id.container);
	}
}
