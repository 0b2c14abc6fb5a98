/*
 * Binds locally stored notification maps into notification_item rows, showing title, message and
 * date as stored. The caller keeps ownership of items and must notify the adapter after changing
 * it. Each rebind resets every view, including the typeface, because holders are reused for other
 * rows.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the notifications saved on this device (keys title, message, user, read, date). An
 * unread one ("read" is "0") has a bold title.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * This is the caller's list, not copied, so its size is what getItemCount reports.
     */
    public ArrayList<HashMap<String, String>> items;

    public NotificationAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Caches the three text views once per inflated row so binding skips the view lookups.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView message;
        public TextView date;

        public NotificationViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            message = view.findViewById(R.id.message);
            date = view.findViewById(R.id.date);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);
        NotificationViewHolder notificationHolder = (NotificationViewHolder) holder;
        notificationHolder.title.setText(item.get("title"));
        // The typeface is set on both branches because a recycled bold holder would otherwise keep
        // bold on a read row. Only the exact string "0" counts as unread; a missing "read" gives
        // normal.
        notificationHolder.title.setTypeface(null, "0".equals(item.get("read")) ? Typeface.BOLD : Typeface.NORMAL);
        notificationHolder.message.setText(item.get("message"));
        // The date is shown exactly as stored, with no formatting here.
        notificationHolder.date.setText(item.get("date"));
    }
}
