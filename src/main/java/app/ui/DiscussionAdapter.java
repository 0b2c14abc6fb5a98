/*
 * Shows a discussion thread with three kinds of row, chosen by each map's "message_type". Type 0
 * is the user's own message, 1 is another member's message with the sender's name, and 2 is a
 * member notice holding only a message. getItemViewType parses that value, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the holder back by the same type, so
 * all three must agree on the numbering.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> items;

    public DiscussionAdapter(ArrayList<HashMap<String, String>> items, final Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * An outgoing row has message, date and time but no sender name.
     */
    public class OutgoingViewHolder extends RecyclerView.ViewHolder {
        public TextView message;
        public TextView date;
        public TextView time;

        public OutgoingViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.outgoing_text);
            date = view.findViewById(R.id.date);
            time = view.findViewById(R.id.time);
        }
    }

    public class IncomingViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView message;
        public TextView date;
        public TextView time;

        public IncomingViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            message = view.findViewById(R.id.incoming_text);
            date = view.findViewById(R.id.date);
            time = view.findViewById(R.id.time);
        }
    }

    /**
     * A membership notice row holds a single line of text.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder {
        public TextView message;

        public MemberViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.message);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The value is parsed on every call; a missing or non-numeric "message_type" throws
        // NumberFormatException.
        return Integer.valueOf(items.get(position).get("message_type"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any value other than 0 or 1 gets the member layout; this includes 2 and also larger
        // numbers such as 5.
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.discussion_chat_outgoing, parent, false);
            return new OutgoingViewHolder(view);
        } else if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.discussion_chat_incoming, parent, false);
            return new IncomingViewHolder(view);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.discussion_joined_member, parent, false);
            return new MemberViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        HashMap<String, String> data = items.get(position);
        // The holder's own type is used rather than re-reading the map, so the cast below matches
        // the layout created for this holder. For example, a map with "message_type" "1" gets an
        // IncomingViewHolder and binds name, message, date and time.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 0:
                OutgoingViewHolder outgoingHolder = (OutgoingViewHolder) holder;
                String myChat = data.get("message");
                String date = data.get("date");
                String time = data.get("time");
                outgoingHolder.message.setText(myChat);
                outgoingHolder.date.setText(date);
                outgoingHolder.time.setText(time);
                break;
            case 1:
                IncomingViewHolder incomingHolder = (IncomingViewHolder) holder;
                String memberChat = data.get("message");
                String senderName = data.get("name");
                String dateIncoming = data.get("date");
                String timeIncoming = data.get("time");
                incomingHolder.message.setText(memberChat);
                incomingHolder.name.setText(senderName);
                incomingHolder.date.setText(dateIncoming);
                incomingHolder.time.setText(timeIncoming);
                break;
            // Types above 2 match no case, so their member row is left unbound.
            case 2:
                MemberViewHolder memberHolder = (MemberViewHolder) holder;
                String message = data.get("message");

                memberHolder.message.setText(message);
                break;
        }
    }
}
