/*
 * Binds partner maps into friend_list_item rows, loading each photo with Picasso and making the
 * row open FriendProfile for that row's id_friend. The adapter keeps the caller's list itself, so
 * the caller edits items and then notifies the adapter. The ViewHolder also finds selectBox, which
 * this class never touches, so subclasses can reuse one holder for plain and selectable lists.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.FriendProfile;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists people (reading partners): the name ("nama"), the app they read with ("aplikasi") and
 * the photo ("url"). A row opens the partner's FriendProfile; subclasses bind the row's actionView
 * their own way.
 */
public class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * This is the caller's instance and is not copied, so changes made by the caller show after a
	 * notify call.
	 */
	public ArrayList<HashMap<String, String>> items;
	public Context context;

	public BaseListAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.items = data;
		this.context = ctx;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.friend_list_item, parent, false);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		HashMap<String, String> row = items.get(position);

		// The cast holds only because onCreateViewHolder makes this holder; a subclass that makes
		// another holder type must override this method too.
		ViewHolder vc = (ViewHolder) holder;
		vc.nameText.setText(row.get("nama"));
		vc.appText.setText(row.get("aplikasi"));

		// fit and centerCrop scale the photo to the avatar view. The launcher icon shows while
		// loading and stays when the url fails.
		RequestCreator request = Picasso.get().load(row.get("url"));
		request.fit();
		request.centerCrop();
		request.placeholder(R.mipmap.ic_launcher);
		request.error(R.mipmap.ic_launcher);
		request.into(vc.avatarView);

		// a partner's row opens their profile
		final String idFriend = row.get("id_friend");
		vc.actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, FriendProfile.class).putExtra("id_friend", idFriend));
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * actionView is the whole row; selectBox shows only in selectable lists.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public TextView appText;
		public ImageView avatarView;
		public View actionView;
		public CheckBox selectBox;

		public ViewHolder(View view) {
			super(view);
			this.nameText = view.findViewById(R.id.fullname);
			this.appText = view.findViewById(R.id.appName);
			this.avatarView = view.findViewById(R.id.imageProfile);
			this.actionView = view.findViewById(R.id.actionView);
			this.selectBox = view.findViewById(R.id.selectBox);
		}
	}
}
