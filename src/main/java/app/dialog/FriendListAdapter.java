package app.dialog;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseListAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binds friend rows from maps keyed by server field names. With a listener, tapping a row's action
 * view reports that row's id_friend value; without one, the rows are a selectable list where each
 * map's "selected" holds "1" or "0".
 */
public class FriendListAdapter extends BaseListAdapter {

    public OnFriendClickListener listener;

    public FriendListAdapter(ArrayList<HashMap<String, String>> list, Context context, OnFriendClickListener listener) {
        super(list, context);
        this.listener = listener;
    }

    /**
     * Selectable rows: a tap toggles the row's "selected".
     */
    public FriendListAdapter(ArrayList<HashMap<String, String>> list, Context context) {
        super(list, context);
    }

    /**
     * The list is filled by the time it is shown, so every row gets "selected" here.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (listener == null) {
            for (HashMap<String, String> row : items) {
                if (!row.containsKey("selected")) {
                    row.put("selected", "0");
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // A missing key yields null, and that null is passed to the views or the listener
        // unchanged.
        HashMap<String, String> result = items.get(position);
        String nama = result.get("nama");
        String foto = result.get("url");
        String aplikasi = result.get("aplikasi");
        String idFriend = result.get("id_friend");

        BaseListAdapter.ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.nameText.setText(nama);
        viewHolder.appText.setText(aplikasi);

        RequestCreator imageRequest = Picasso.get().load(foto);
        imageRequest.fit();
        imageRequest.centerCrop();
        imageRequest.placeholder(R.mipmap.ic_launcher);
        imageRequest.error(R.mipmap.ic_launcher);
        imageRequest.into(viewHolder.avatarView);

        if (listener == null) {
            viewHolder.selectBox.setVisibility(View.VISIBLE);
            viewHolder.selectBox.setChecked("1".equals(result.get("selected")));
            viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.put("selected", "1".equals(result.get("selected")) ? "0" : "1");
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
            return;
        }

        // The click listener is replaced on every bind, so a recycled holder always reports the id
        // of the row it currently shows.
        viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFriendSelected(idFriend);
            }
        });
    }

    public interface OnFriendClickListener {
        void onFriendSelected(String idFriend);
    }

}
