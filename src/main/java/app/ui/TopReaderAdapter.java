/*
 * Binds reader rows, each a map from server field names to text, to inflated top_reader_item
 * views: the name, the read count followed by a localized label, and a photo loaded through
 * Picasso. Rows are read from the public readers list on every bind, so a caller who changes that
 * list must notify the adapter itself.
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

/**
 * The home feed's top readers: photo, name and how many books each has read. No click handling.
 */
public class TopReaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> readers;
	public Context context;

	public TopReaderAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.readers = data;
		this.context = ctx;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.top_reader_item, parent, false);

		return new TopReaderViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final HashMap<String, String> row = readers.get(position);

		TopReaderViewHolder vc = (TopReaderViewHolder) holder;
		// A missing nama leaves the name empty, while a missing jumlah_baca prints as the word
		// null before the label.
		vc.fullname.setText(row.get("nama"));
		// jumlah_baca is shown as received, e.g. "12 books read".
		vc.readCount.setText(row.get("jumlah_baca") + " " + context.getString(R.string.books_read));

		// Readers without a photo keep the app icon.
		String photoUrl = row.get("url_foto");
		if (photoUrl != null && !photoUrl.isEmpty()) {
			RequestCreator request = Picasso.get()
					.load(photoUrl);
			// fit scales the photo to the view's measured size, and centerCrop fills that size
			// without distortion; the launcher icon shows while the photo loads.
			request.fit();
			request.centerCrop();
			request.placeholder(R.mipmap.ic_launcher);
			request.into(vc.userImage);
		} else {
			// The icon is set directly because a reused row's view may still show another reader's
			// image.
			vc.userImage.setImageResource(R.mipmap.ic_launcher);
		}
	}

	@Override
	public int getItemCount() {
		return readers.size();
	}

	/**
	 * Looks up the three views once per inflated row, so binding only sets their contents.
	 */
	public class TopReaderViewHolder extends RecyclerView.ViewHolder {
		public ImageView userImage;
		public TextView fullname;
		public TextView readCount;

		public TopReaderViewHolder(View view) {
			super(view);
			this.userImage = view.findViewById(R.id.userImage);
			this.fullname = view.findViewById(R.id.fullname);
			this.readCount = view.findViewById(R.id.readCount);
		}
	}
}
