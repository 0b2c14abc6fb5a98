/*
 * Binds inbox messages to rows that show title and date. A tap on a row opens a dialog with the
 * title, date and full body, which the row itself does not show. Every key is read from the maps
 * passed in, with no parsing here.
 */
package app.core.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.InboxMessageDialog;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the mitraInbox answer (keys judul, tgl, isi). A tap shows the whole message in an
 * InboxMessageDialog.
 */
public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * The caller's list is kept by reference, so the adapter shows whatever the caller puts in it
     * once it is notified.
     */
    public ArrayList<HashMap<String, String>> items;

    public InboxAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public class InboxViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView title;
        public TextView date;

        public InboxViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.inbox_item, parent, false);
        // This is the only holder type built, which is why onBindViewHolder can cast to it.
        return new InboxViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // final so the listener opens this row's message even after the holder is rebound.
        final HashMap<String, String> item = items.get(position);
        InboxViewHolder inboxHolder = (InboxViewHolder) holder;
        inboxHolder.title.setText(item.get("judul"));
        inboxHolder.date.setText(item.get("tgl"));
        inboxHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InboxMessageDialog messageDialog = new InboxMessageDialog(context);
                // The dialog gets the body, isi, which the row does not show.
                messageDialog.setContent(item.get("judul"), item.get("tgl"), item.get("isi"));
                messageDialog.create().show();
            }
        });
    }
}
