/*
 * Shows a paged inbox list in a scrolling screen and grows it page by page from a POST endpoint.
 * Scrolling near the end bumps currentPage, and swipe-to-refresh resets it to 1; both then call
 * loadInbox. loadInbox posts page and limit, and the callback appends the returned rows to the
 * items list that the adapter shares. The loading flag blocks a new page request until the current
 * one has answered, and the counters stop paging once every reported row is loaded.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;
import app.core.common.ui.InboxAdapter;
import app.ui.SpaceItemDecoration;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import id.weldelin.kbk6143607.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends BaseScrollingActivity {
    /**
     * Each row is a map of string fields, and the adapter holds this same list, so every clear or
     * append must be followed by notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public InboxAdapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * True while a request is in flight, so the scroll listener won't start a second page request
     * at the same time.
     */
    public boolean loading = false;

    /**
     * The page number passed to onLoadMore is ignored and currentPage is used instead. For
     * example, with totalCount 25 and pages of 10, loadedCount goes 10, 20, 25, and at 25 no more
     * loads start.
     */
    public final EndlessScrollListener createScrollListener()
    {
        return new EndlessScrollListener(pageSize, layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                if(loadedCount < totalCount && !loading){
                    currentPage++;
                    loadInbox();
                }
            }
        };
    }

    //Override onCreateMethod Activity
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        initViews();

        showEmptyMessage(getString(R.string.inbox));

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the shared items list rather than a copy of it.
        adapter  = new InboxAdapter(items, context);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes loadInbox wipe the list and counters before fetching
                // again.
                currentPage = 1;
                loadInbox();
            }
        });

        loadInbox();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Home closes the screen, but true is returned for every item, so all menu selections
        // count as handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    //Method untuk memuat Inbox
    public final void loadInbox()
    {
        // Cleared when the answer arrives.
        loading = true;
        // A first-page load clears everything and shows the full loading view; later pages only
        // show the small load-more footer.
        if(currentPage == 1){
            items.clear();
            loadedCount = 0;
            totalCount = 0;
            adapter.notifyDataSetChanged();
            contentContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            // The full loading view shows progress, so the pull-to-refresh spinner is stopped
            // here.
            swipeRefreshLayout.setRefreshing(false);
        }
        else
            loadMoreView.setVisibility(View.VISIBLE);

        FormBody.Builder formBuilder = new FormBody.Builder();

        formBuilder.add("page", String.valueOf(currentPage));
        formBuilder.add("limit", String.valueOf(pageSize));

        FormBody formBody = formBuilder.build();

        apiClient.post("https://books.example/api/wl/mitraInbox", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Both callbacks restore the views and clear loading first, so paging can continue
                // whatever the outcome.
                contentContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;

                try {
                    int code = response.getInt("code");
                    if(code == 200){
                        // total is read again on every page, while loadedCount adds up each page's
                        // show count. A show of 0 leaves the list unchanged.
                        totalCount = response.getInt("total");
                        if(response.getInt("show") > 0) {
                            loadedCount += response.getInt("show");

                            // fillList appends the rows from data to items, so earlier pages stay
                            // in place.
                            apiClient.fillList(items, response.getJSONArray("data"));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if(code == 401) {
                        // A 401 hides the list and shows the error view. Retry reloads the same
                        // currentPage.
                        connectionErrorView.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                        Button btnRetry = connectionErrorView.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorView.setVisibility(View.GONE);
                                loadInbox();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A response that can't be parsed is only logged, and the list keeps its
                    // earlier rows.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                contentContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;
                // the next scroll asks for the failed page again
                if(currentPage > 1)
                    currentPage--;
                apiClient.showError();
            }
        }, null);
    }
}
