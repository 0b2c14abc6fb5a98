/*
 * Lists discussion sessions from string maps. Each row shows the topic name, the member count, a
 * Picasso avatar that uses the launcher icon as both placeholder and error image, and an unread
 * badge. The unread count comes from apiClient.getUnreadCount, called on every bind with the
 * session id, "0" and the current user id. Tapping a row hands its id_session to the
 * OnDiscussionClickListener given to the constructor, and that listener decides what happens next.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import app.util.ApiClient;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscussionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> items;
	public Context context;
	public OnDiscussionClickListener listener;
	public ApiClient apiClient;

	/**
	 * Implemented by the host; it receives the id_session of the tapped row.
	 */
	public interface OnDiscussionClickListener {
		void onDiscussionSelected(String id);
	}

	public DiscussionListAdapter(ArrayList<HashMap<String, String>> data,
								 Context ctx, OnDiscussionClickListener listener) {
		this.items = data;
		this.context = ctx;
		this.listener = listener;
		this.apiClient = ApiClient.getInstance(this.context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.discussion_list_item, parent, false);

		return new DiscussionViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		final HashMap<String, String> row = this.items.get(pos);
		final String sessionId = row.get("id_session");
		final String topic = row.get("nama");
		final String imageUrl = row.get("image_url");
		String totalMember = row.get("member");

		DiscussionViewHolder vc = (DiscussionViewHolder) holder;
		vc.fullname.setText(topic);
		// Example: member "12" shows the members string followed by " : 12".
		vc.totalMember.setText(this.context.getString(R.string.members) + " : " + totalMember);

		RequestCreator request = Picasso.get()
				.load(imageUrl);
		request.fit();
		request.centerCrop();
		request.placeholder(R.mipmap.ic_launcher);
		request.error(R.mipmap.ic_launcher);
		request.into(vc.avatar);

		// The count is fetched again on each bind, on the thread running the bind, so the badge
		// shows the value at bind time rather than a live one.
		String[] bindings = {sessionId, "0", this.apiClient.getUserId()};
		int unreadMessage = this.apiClient.getUnreadCount(bindings);
		// A count of zero or less hides the badge with GONE, so it takes no space. VISIBLE is set
		// again in the positive branch because this view may have been recycled from a row whose
		// badge was hidden.
		if (unreadMessage > 0) {
			vc.unreadTotal.setText(String.valueOf(unreadMessage));
			vc.unreadTotal.setVisibility(View.VISIBLE);
		} else {
			vc.unreadTotal.setVisibility(View.GONE);
		}

		vc.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the sessionId captured for this bind, so a recycled view reports the row it
				// now shows.
				listener.onDiscussionSelected(sessionId);
			}
		});
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	public class DiscussionViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;
		public TextView fullname;
		public TextView totalMember;
		public TextView unreadTotal;
		public RelativeLayout container;

		public DiscussionViewHolder(View view) {
			super(view);
			this.avatar = view.findViewById(R.id.imageProfile);
			this.fullname = view.findViewById(R.id.fullname);
			this.totalMember = view.findViewById(R.id.totalMember);
			this.unreadTotal = view.findViewById(R.id.unreadTotal);
			this.container = view.findViewById(R.id.container);
		}
	}
}
