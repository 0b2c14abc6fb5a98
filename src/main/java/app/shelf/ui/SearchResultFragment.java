/*
 * Shows one tab of search hits using the list, loading and refresh views the base class provides.
 * The hits arrive in the "data" argument, so the loader is hidden and pull-to-refresh is turned
 * off. The "type" argument picks the adapter: the shared book list adapter for matching books, or
 * SentenceAdapter for sentences found inside shelf books. Both adapters read the same results
 * list. The keyword is kept so a sentence hit can open the reader already searching for it.
 */
package app.shelf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BookListAdapter;
import app.ui.SpaceItemDecoration;
import app.ui.scroll.BaseScrollFragment;
import app.util.ApiClient;

import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.Reader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the search screen, filled from the "data" argument (the whole search response).
 * TYPE_RESULT lists the books that match the keyword; a tap opens the book's detail. TYPE_SENTENCE
 * lists sentences found inside the books on the user's shelf; a tap opens that book in the reader
 * at the sentence's page and searches the keyword there.
 */
public class SearchResultFragment extends BaseScrollFragment {

    /**
     * Compared with the "type" argument. Any value other than TYPE_SENTENCE gets the book list.
     */
    public static int TYPE_RESULT = 0;
    public static int TYPE_SENTENCE = 1;

    public ApiClient apiClient;
    public ArrayList<HashMap<String, String>> results = new ArrayList<>();
    /**
     * Read from the arguments in onViewCreated and passed on to the reader when a sentence is
     * tapped.
     */
    public String keyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the base class's context field, which both adapters use to inflate rows and start
        // screens.
        context = getContext();
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The inherited views are used only after super.onViewCreated.
        super.onViewCreated(view, savedInstanceState);

        // The hits come with the argument, so there is nothing to load or refresh.
        loadingLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(false);

        keyword = getArguments().getString("keyword");
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpaceItemDecoration(16, 0));

        try {
            JSONObject response = new JSONObject(getArguments().getString("data"));
            // The hits sit under the response's "data" key.
            apiClient.fillList(results, response.getJSONArray("data"));
        } catch (JSONException e) {
            // Invalid JSON in the argument is logged and the tab stays empty.
            e.printStackTrace();
        }

        // Bundle.getInt returns 0 when "type" is absent, so a missing type shows the book list.
        if (getArguments().getInt("type") == TYPE_SENTENCE) {
            recyclerView.setAdapter(new SentenceAdapter());
        } else {
            // BookListAdapter gets the same results list, so both tab kinds read one set of rows.
            recyclerView.setAdapter(new BookListAdapter(results, context));
        }
    }

    /**
     * Sentence hits: the book's title, the sentence and its page. Each hit carries the reader's
     * "data" (the book) and "result" (the reading state) as JSON text.
     */
    public class SentenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.search_sentence_item, parent, false);
            return new SentenceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // final so the listener opens this hit even after the holder is reused.
            final HashMap<String, String> hit = results.get(position);
            // page_idx is the page's index from 0 and must parse as an integer; it is shown from 1.
            final int pageIdx = Integer.valueOf(hit.get("page_idx"));

            SentenceViewHolder sentenceHolder = (SentenceViewHolder) holder;
            sentenceHolder.title.setText(hit.get("judul"));
            sentenceHolder.sentence.setText(hit.get("kalimat"));
            // For example, a page_idx of "4" is shown as the page label followed by 5.
            sentenceHolder.page.setText(getString(R.string.book_page) + (pageIdx + 1));

            sentenceHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A shelf book opens outside read mode, as from the shelf; search mode makes
                    // the reader go to page_idx and search the keyword from there.
                    Intent read = new Intent(context, Reader.class);
                    read.putExtra("read_mode", false);
                    read.putExtra("data", hit.get("data"));
                    read.putExtra("result", hit.get("result"));
                    read.putExtra("search_mode", true);
                    read.putExtra("keyword", keyword);
                    // Passed as an int and still counted from 0, not the page number shown in the
                    // row.
                    read.putExtra("page_idx", pageIdx);
                    context.startActivity(read);
                }
            });
        }

        @Override
        public int getItemCount() {
            // results is filled before either adapter is set, so the count is final when the list
            // first draws.
            return results.size();
        }
    }

    public class SentenceViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView title;
        public TextView sentence;
        public TextView page;

        /**
         * Looks up the row's title, sentence, page and container once for reuse.
         */
        public SentenceViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            title = view.findViewById(R.id.bookTitle);
            sentence = view.findViewById(R.id.sentence);
            page = view.findViewById(R.id.page);
        }
    }
}
