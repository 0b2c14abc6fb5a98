/*
 * Binds catalogue maps into catalog_item rows: title, author, publisher, a price formatted from
 * harga and a rounded cover from img_file. Each bind attaches a tap listener that opens
 * ContentDetailDonation and a CartAddClickListener for the cart button. The adapter owns one
 * ApiClient and one loading dialog. The cart listeners and their callbacks reach both through
 * their adapter field, so these must be set before any row is bound.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.dialog.LoadingDialog;
import app.util.ApiClient;
import app.util.RoundedCornersTransform;
import id.weldelin.kbk6143607.ContentDetailDonation;
import id.weldelin.kbk6143607.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the donation catalogue, books the library does not hold yet, each with its price. A tap
 * opens the book's donation detail; the cart button adds one copy to the cart.
 */
public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> items;
	public Context context;
	/**
	 * Shared client from getInstance, used by the cart listeners to post their requests.
	 */
	public ApiClient apiClient;
	public LoadingDialog dialogBuilder;
	/**
	 * Shown by BookAddRequestCallback and passed with the request so the client can close it.
	 */
	public AlertDialog dialog;

	public CatalogAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.items = data;
		this.context = ctx;
		this.apiClient = ApiClient.getInstance(ctx);

		// The loading dialog is built once per adapter, not once per row.
		dialogBuilder = new LoadingDialog(this.context);
		dialog = dialogBuilder.create();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.catalog_item, parent, false);

		return new CatalogViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Declared final so the anonymous tap listener below can capture it.
		final HashMap<String, String> row = items.get(position);
		final String id = row.get("id_konten");

		CatalogViewHolder vc = (CatalogViewHolder) holder;
		vc.title.setText(row.get("judul"));
		vc.author.setText(row.get("penulis"));
		vc.publisher.setText(row.get("penerbit"));

		// harga must parse as an integer; it is shown in whole rupiah, e.g. "Rp. 75,000".
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		// Integer.valueOf throws NumberFormatException for a missing or non-integer harga, which
		// aborts the bind of that row.
		vc.stock.setText("Rp. " + formatter.format(Integer.valueOf(row.get("harga"))));

		RequestCreator request = Picasso.get()
				.load(row.get("img_file"));
		// fit sizes the image to the cover view and centerCrop fills it before the corners are
		// rounded.
		request.fit();
		request.centerCrop();
		request.transform(new RoundedCornersTransform(22, 0));
		request.into(vc.cover);

		vc.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// id_konten is passed as the "id" extra.
				Intent open = new Intent(context, ContentDetailDonation.class);
				open.putExtra("id", id);
				context.startActivity(open);
			}
		});
		// Gets the adapter so it can reach context, apiClient and dialog later; vc is passed as
		// its BookViewHolder.
		vc.cartButton.setOnClickListener(new CartAddClickListener(this, vc, id));
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	/**
	 * The book row with a cart button; its stock line shows the price.
	 */
	public class CatalogViewHolder extends BookViewHolder {
		/**
		 * title, author, publisher, stock, cover and container come from BookViewHolder; only the
		 * cart button is found here.
		 */
		public ImageButton cartButton;

		public CatalogViewHolder(View view) {
			super(view);
			this.cartButton = view.findViewById(R.id.btnCart);
		}
	}
}
