/*
 * Shows the news list. The "data" argument is the whole response, and the articles sit under its
 * "data" key; they are parsed into rows of strings when the view is made. The inner adapter reads
 * the fragment's list and context directly. A tap passes the article's fields on as extras, so the
 * detail screen needs no further request.
 */
package app.common.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SpaceItemDecoration;
import app.util.ApiClient;

import id.weldelin.kbk6143607.NewsDetail;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * News tab of Main: lists the news answer Main loaded, passed whole as a JSON string in the "data"
 * argument. A tap opens NewsDetail with the article's own fields as extras.
 */
public class NewsFragment extends Fragment {
    public Context context;
    public ApiClient api;
    public RecyclerView recyclerView;
    public NewsAdapter adapter;
    /**
     * Shared with NewsAdapter, which reads it for both count and binding.
     */
    public ArrayList<HashMap<String, String>> news = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        api = ApiClient.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.news_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Adds 8 of spacing between rows.
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));

        // Cleared first so a recreated view does not list the articles twice.
        news.clear();
        try {
            JSONObject response = new JSONObject(getArguments().getString("data"));
            // The list is read from the response's "data" key; the response's other keys are not
            // used here.
            api.fillList(news, response.getJSONArray("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter = new NewsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * One row per article: title, date and writer.
     */
    public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

        /**
         * Looks up the row's views once, when the holder is created, so binding only sets their
         * text.
         */
        public class NewsViewHolder extends RecyclerView.ViewHolder {
            public View container;
            public TextView title, date, owner;

            public NewsViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                title = view.findViewById(R.id.newsTitle);
                date = view.findViewById(R.id.newsDate);
                owner = view.findViewById(R.id.newsOwner);
            }
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The adapter is an inner class, so it inflates with the fragment's context.
            View view = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false);
            return new NewsViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // The list is filled before the adapter is set, so no change notification is needed.
            return news.size();
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            // final so the click listener opens the article this row was bound to, even after the
            // holder is reused.
            final HashMap<String, String> item = news.get(position);
            holder.title.setText(item.get("title"));
            holder.date.setText(item.get("tgl"));
            holder.owner.setText(item.get("nama"));
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras NewsDetail reads, under the article's own field names.
                    Intent intent = new Intent(context, NewsDetail.class);
                    intent.putExtra("pic_header", item.get("pic_header"));
                    intent.putExtra("title", item.get("title"));
                    intent.putExtra("tgl", item.get("tgl"));
                    intent.putExtra("nama", item.get("nama"));
                    intent.putExtra("news", item.get("news"));
                    context.startActivity(intent);
                }
            });
        }
    }
}
