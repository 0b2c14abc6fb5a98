/*
 * Shows a paged list of quotes from the server. It loads further pages as the list is scrolled and
 * starts over on pull-to-refresh. The paging state (currentPage, loadedCount, totalCount,
 * pageSize) and the views are inherited from BaseScrollingActivity, and loadQuotes reads
 * currentPage to choose between a full reload and an append. The scroll listener and the refresh
 * listener both feed loadQuotes, and the loading flag keeps a second page request from starting
 * while one is in flight.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import app.ui.SpaceItemDecoration;
import app.ui.QuoteAdapter;
import app.util.ApiClient;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import id.weldelin.kbk6143607.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserQuotes extends BaseScrollingActivity {

    //vars
    private QuoteAdapter quotesAdapter;
    /**
     * Shared with quotesAdapter. loadQuotes clears this list or appends to it and then notifies
     * the adapter, so the adapter sees changes only after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,String>> quotes = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    /**
     * True while a request is in flight. It is cleared when the answer arrives.
     */
    private boolean loading=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must come before anything here that touches recyclerView or
        // swipeRefreshLayout.
        initViews();
        showEmptyMessage(getString(R.string.my_quotes));

        // The layout manager is created before createScrollListener, which takes it as an
        // argument.
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        quotesAdapter = new QuoteAdapter(quotes, context);
        recyclerView.setAdapter(quotesAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        //swipe refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the counters makes loadQuotes treat this as a fresh first page and
                // clear the list.
                currentPage = 1;
                loadedCount = 0;
                totalCount = 0;
                loadQuotes();
            }
        });

        loadQuotes();
    }


    /**
     * The page number passed to onLoadMore is ignored, and currentPage is the only page counter.
     * For example, with count 45 and pages returning 20, 20 and 5 items, loadedCount goes 20, 40,
     * 45, and at 45 no further page is requested.
     */
    private EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(pageSize, layoutManager) {
            @Override
            public void onLoadMore(int page) {
                if (loadedCount < totalCount && !loading) {
                    //increase page
                    currentPage ++;
                    loadQuotes();
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void loadQuotes() {
        loading=true;

        // Page 1 empties the list and shows the full-screen loading view. Later pages keep the
        // list and show only the small load-more view.
        if (currentPage == 1) {
            contentContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            // Hides the swipe spinner, because the full-screen loading view takes its place.
            swipeRefreshLayout.setRefreshing(false);

            //clear array
            quotes.clear();
            quotesAdapter.notifyDataSetChanged();

        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("page",String.valueOf(currentPage));
        paramsBuilder.add("limit",String.valueOf(pageSize));

        FormBody params = paramsBuilder.build();

        apiClient.post("https://books.example/api/wl/getCopyTextInfo", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Cleared first, so every outcome below, including a JSON error, lets the next
                // scroll load again.
                loading=false;
                contentContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    int code = json.getInt("code");
                    if (code == 200) {
                        // count is the server's total number of quotes, and total is the number in
                        // this page. loadedCount grows only by total, so an empty page leaves it
                        // unchanged.
                        totalCount = json.getInt("count");

                        if (json.getInt("total") > 0) {
                            loadedCount += json.getInt("total");
                            JSONArray items = json.getJSONArray("data");

                            apiClient.fillList(quotes, items);
                            quotesAdapter.notifyDataSetChanged();
                        }

                    } else if (code == 401) {
                        connectionErrorView.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        connectionErrorView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorView.setVisibility(View.GONE);
                                loadQuotes();
                            }
                        });

                    } else {
                        // Any other code shows the server's msg. The retry action repeats the same
                        // currentPage, since it was not stepped back.
                        Snackbar snackbar = Snackbar.make(contentContainer, json.getString("msg"), Snackbar.LENGTH_LONG);
                        snackbar.setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadQuotes();
                            }
                        });
                        snackbar.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                loading=false;
                contentContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                // The next scroll asks for the page that failed again.
                if (currentPage > 1) {
                    currentPage--;
                }
                apiClient.showError();
            }
        }, null);
    }
}
