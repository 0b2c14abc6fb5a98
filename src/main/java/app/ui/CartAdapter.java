/*
 * Lists cart entries from string maps, showing title, author, publisher, price, quantity and a
 * Picasso-loaded cover with rounded corners. Each row's delete button gets a
 * CartRemoveClickListener built from this adapter, the entry's id_konten and its bind position.
 * CartRemoveCallback later goes through the adapter's items, context and apiClient to drop the row
 * and refresh the screen. A loading dialog is built once in the constructor and kept in fields.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.dialog.LoadingDialog;
import androidx.appcompat.app.AlertDialog;
import app.util.ApiClient;
import app.util.RoundedCornersTransform;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cart rows with a remove button each. The remove callbacks reach back into items, context and
 * apiClient, so those fields must be set before any click.
 */
public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> items;
	public Context context;
	public LoadingDialog dialogBuilder;
	public AlertDialog dialog;
	public ApiClient apiClient;

	public CartAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.items = data;
		this.context = ctx;

		// Built once per adapter from the given context, not once per row.
		dialogBuilder = new LoadingDialog(this.context);
		dialog = dialogBuilder.create();

		apiClient = ApiClient.getInstance(this.context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.cart_item, parent, false);

		return new CartAdapter.CartViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final HashMap<String, String> row = items.get(position);

		String contentId = row.get("id_konten");
		String judul = row.get("judul");
		String penulis = row.get("penulis");
		String penerbit = row.get("penerbit");
		// harga_desimal is shown exactly as received, with no number formatting here.
		String harga = row.get("harga_desimal");
		String qty = row.get("qty");
		String cover = row.get("img_file");

		CartViewHolder vc = (CartViewHolder) holder;
		vc.title.setText(judul);
		vc.author.setText(penulis);
		vc.publisher.setText(penerbit);
		// Example: qty "2" shows the quantity string followed by " : 2".
		vc.quantity.setText(context.getString(R.string.quantity) + " : " + qty);
		vc.price.setText(harga);

		// img_file is loaded with no fallback. Picasso keys requests by their target view, so this
		// request replaces any request still pending on the view from an earlier bind.
		RequestCreator request = Picasso.get()
				.load(cover);
		request.fit();
		request.centerCrop();
		request.transform(new RoundedCornersTransform(22, 0));
		request.into(vc.cover);

		// Rebinding replaces the listener, so it carries the id and position of the row this view
		// shows now.
		vc.removeButton.setOnClickListener(new CartRemoveClickListener(this, contentId, position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Inner class tied to the adapter instance; it looks up the cart item views once for each
	 * inflated layout.
	 */
	public class CartViewHolder extends RecyclerView.ViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView author;
		public TextView publisher;
		public TextView price;
		public TextView quantity;
		public ImageButton removeButton;

		public CartViewHolder(View view) {
			super(view);

			this.cover = view.findViewById(R.id.bookCover);
			this.title = view.findViewById(R.id.bookTitle);
			this.author = view.findViewById(R.id.bookAuthor);
			this.publisher = view.findViewById(R.id.bookPublisher);
			this.price = view.findViewById(R.id.bookPrice);
			this.quantity = view.findViewById(R.id.quantity);
			this.removeButton = view.findViewById(R.id.btnDelete);
		}
	}
}
