/*
 * Shows a paged list of book rows from the server. It appends a page each time the list is
 * scrolled near its end and starts over on pull-to-refresh. currentPage, loadedCount, totalCount
 * and pageSize are inherited from BaseScrollingActivity and shared by the scroll listener, the
 * refresh listener and loadHistory. The loading flag stops the scroll listener from starting a
 * page while one is still in flight.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import app.ui.SpaceItemDecoration;
import app.ui.BookListAdapter;
import app.util.ApiClient;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import id.weldelin.kbk6143607.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserReadHistory extends BaseScrollingActivity {

    //vars
    private BookListAdapter historyAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Backing list of historyAdapter. loadHistory empties it for page 1 and appends later pages,
     * notifying the adapter after each change.
     */
    private ArrayList<HashMap<String,String>> history = new ArrayList<>();
    /**
     * Set when a request starts and cleared when the answer arrives. The scroll check reads it.
     */
    private boolean loading=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews has to run first, since the lines below use the recyclerView and
        // swipeRefreshLayout it provides.
        initViews();
        showEmptyMessage(getString(R.string.my_read_history));

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        historyAdapter = new BookListAdapter(history, context);
        recyclerView.setAdapter(historyAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        //load history
        loadHistory();

        //swipe refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Zeroing the counters sends loadHistory down its first-page path, which clears
                // the old rows before the new request.
                currentPage = 1;
                loadedCount = 0;
                totalCount = 0;
                loadHistory();
            }
        });
    }

    /**
     * Requests the next page only while fewer items are loaded than the server's count and no
     * request is running. The page argument is not used, and currentPage is advanced instead.
     */
    private EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(pageSize, layoutManager) {
            @Override
            public void onLoadMore(int page) {
                if (loadedCount < totalCount && !loading) {
                    //increase page
                    currentPage ++;
                    loadHistory();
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


    /**
     * Sets the loading flag before anything else, so the scroll listener cannot start an
     * overlapping page.
     */
    private void loadHistory() {
        loading=true;

        if (currentPage == 1) {
            //clear array
            history.clear();
            // The adapter is told right after clearing, so it never shows rows that are no longer
            // in the list.
            historyAdapter.notifyDataSetChanged();

            // Stops the pull-to-refresh spinner, since the full-screen loading view shows progress
            // instead.
            swipeRefreshLayout.setRefreshing(false);
            contentContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("page",String.valueOf(currentPage));
        paramsBuilder.add("limit",String.valueOf(pageSize));

        FormBody params = paramsBuilder.build();

        apiClient.post("https://books.example/api/wl/listLastRead", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                loading=false;
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);

                try {
                    int code = json.getInt("code");
                    if (code == 200) {
                        // totalCount is replaced on every page, so a changed server count takes
                        // effect on the next scroll check.
                        totalCount = json.getInt("count");

                        // total is the number of rows in this page. An empty page neither adds
                        // rows nor advances loadedCount, which leaves the scroll condition
                        // unchanged.
                        if (json.getInt("total") > 0) {
                            loadedCount += json.getInt("total");
                            JSONArray items = json.getJSONArray("data");

                            apiClient.fillList(history, items);
                            historyAdapter.notifyDataSetChanged();
                        }

                    } else if (code == 401) {
                        // For code 401 the list is hidden behind the error view until the retry
                        // button reloads the current page.
                        connectionErrorView.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        connectionErrorView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadHistory();
                                connectionErrorView.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        // Other codes keep the list visible and show the server's msg. The retry
                        // repeats the same currentPage.
                        Snackbar snackbar = Snackbar.make(contentContainer, json.getString("msg"), Snackbar.LENGTH_LONG);
                        snackbar.setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadHistory();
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
                // Cleared on failure as well, since onLoadMore requests a page only while loading
                // is false.
                loading=false;
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                // The next scroll asks for the page that failed again.
                if (currentPage > 1) {
                    currentPage--;
                }
                apiClient.showError();
            }
        }, null);
    }
}
