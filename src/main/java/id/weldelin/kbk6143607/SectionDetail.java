/*
 * Lists the books of one homepage section page by page, for the section id and title passed in the
 * launching intent. loadSectionItems is the one loader: onCreate, pull-to-refresh, the endless
 * scroll listener and the retry button call it. It reads currentPage to choose between reloading
 * from scratch and appending. The loading flag and the loadedCount and totalCount pair decide
 * whether the scroll listener may ask for another page.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;
import app.ui.BookListAdapter;
import app.ui.SpaceItemDecoration;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import id.weldelin.kbk6143607.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionDetail extends BaseScrollingActivity {

    /**
     * Rows shown by sectionAdapter; cleared on page 1 and extended by each later page.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public BookListAdapter sectionAdapter;
    public LinearLayoutManager layoutManager;
    public String sectionId;

    public boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // The section title from the intent is shown as the empty-state message.
        showEmptyMessage(getIntent().getStringExtra("title"));

        // Sent as id_homepage on every request for this section.
        sectionId = getIntent().getStringExtra("id");
        layoutManager = new LinearLayoutManager(context);
        sectionAdapter = new BookListAdapter(items, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sectionAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));
        recyclerView.addOnScrollListener(createScrollListener());
        loadSectionItems();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the page is reset. The first-page path of loadSectionItems empties the
                // list and its count.
                currentPage = 1;
                loadSectionItems();
            }
        });
    }

    // Loads the next page while fewer items than the total have been loaded
    public final EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(pageSize, layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // With 23 books and a page size of 10, loadedCount goes 10, 20, 23; at 23 the
                // check 23 < 23 fails and scrolling fetches no more.
                if (loadedCount < totalCount && !loading) {
                    currentPage++;
                    loadSectionItems();
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled, yet every item is reported as consumed by returning true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public final void loadSectionItems() {
        if (currentPage == 1) {
            loadedCount = 0;
            contentContainer.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            loadingView.setVisibility(View.VISIBLE);
            items.clear();
            sectionAdapter.notifyDataSetChanged();
            // The error view left by a 401 is hidden whenever a new request starts, on any page.
            connectionErrorView.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
            connectionErrorView.setVisibility(View.GONE);
        }

        // Cleared when the answer or the failure arrives. While it is true the scroll listener
        // requests no further page.
        loading = true;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_homepage", sectionId);
        builder.add("page", String.valueOf(currentPage));
        builder.add("limit", String.valueOf(pageSize));
        FormBody formBody = builder.build();
        apiClient.post("https://library.example/api/wl/listHomepageDetail", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                contentContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;

                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        // Here count is the overall total and total is the number of rows in this
                        // page, the reverse of the friend list answer's naming.
                        totalCount = result.getInt("count");
                        if (result.getInt("total") > 0) {
                            loadedCount += result.getInt("total");
                            JSONArray data = result.getJSONArray("data");
                            apiClient.fillList(items, data);
                            sectionAdapter.notifyDataSetChanged();
                        }
                    } else if (code == 401) {
                        // A 401 swaps the content for the error view; retry asks for the same
                        // currentPage again, and each 401 replaces the earlier click listener.
                        connectionErrorView.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        Button retry = connectionErrorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadSectionItems();
                            }
                        });
                    } else {
                        // Other codes show a fixed message from resources rather than the server's
                        // msg.
                        errorDialog.setTitle(getString(R.string.attention));
                        errorDialog.setMessage(getString(R.string.error_section_detail));
                        errorDialog.create().show();
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // The loaders end as on a response; the failed page is asked for again by the
                // next scroll, or by a pull on page 1.
                contentContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;
                if (currentPage > 1) {
                    currentPage--;
                }
                apiClient.showError();
            }
        }, null);
    }
}
