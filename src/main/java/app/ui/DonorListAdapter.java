/*
 * Lists donors from string maps, showing the name, the qty count followed by the eksemplar string,
 * and a profile photo. When the photo flag is "0", no url_photo is fetched and the launcher icon
 * is shown instead. Any other value loads url_photo with Picasso, fit to the view and
 * centre-cropped. No click handling is set.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DonorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The caller's list is stored as given, and items are read from it by position.
	 */
	public ArrayList<HashMap<String, String>> donors;
	public Context context;

	public DonorListAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.donors = data;
		this.context = ctx;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.donation_user_item, parent, false);

		return new DonorViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final HashMap<String, String> row = donors.get(position);

		String fullname = row.get("nama");
		String eksemplar = row.get("qty");
		String photo = row.get("photo");
		String photoUrl = row.get("url_photo");

		DonorViewHolder donorHolder = (DonorViewHolder) holder;
		donorHolder.fullname.setText(fullname);
		// Example: qty "4" shows "4 " followed by the eksemplar string. A missing qty would show
		// "null", because Java string concatenation turns null into that text.
		donorHolder.eksemplar.setText(eksemplar + " " + this.context.getString(R.string.eksemplar));

		// photo must be non-null. When it is "0", url_photo is not requested and the recycled
		// image view gets the app icon back, with no earlier donor's photo still on its way.
		if (!photo.equals("0")) {
			RequestCreator request = Picasso.get()
					.load(photoUrl);
			request.fit();
			request.centerCrop();
			request.into(donorHolder.userImage);
		} else {
			Picasso.get().cancelRequest(donorHolder.userImage);
			donorHolder.userImage.setImageResource(R.mipmap.ic_launcher);
		}
	}

	@Override
	public int getItemCount() {
		return this.donors.size();
	}

	/**
	 * Inner class holding one donor item's views, looked up once for each inflated layout.
	 */
	public class DonorViewHolder extends RecyclerView.ViewHolder {
		public ImageView userImage;
		public TextView fullname;
		public TextView eksemplar;

		public DonorViewHolder(View view) {
			super(view);
			this.userImage = view.findViewById(R.id.userImage);
			this.fullname = view.findViewById(R.id.fullname);
			this.eksemplar = view.findViewById(R.id.eksemplar);
		}
	}
}
