/*
 * Shows the user's shelf of borrowed books as a two-column grid. It fetches the rows from the
 * server a page at a time and adds them to one list that backs the adapter. loadPage makes every
 * fetch: the first view setup, a swipe, a local "BROADCAST_SHELF" broadcast and the endless-scroll
 * listener each set page and call it. It empties the list whenever page is 1. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it can fire while no view exists.
 * Returning a loan goes through returnLoan, and its callback removes the row from the same list.
 */
package app.shelf.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;
import app.ui.BookshelfAdapter;
import app.ui.GridSpacingDecoration;
import ext.widget.recycler.list.scroll.EndlessScrollListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class BookShelfFragment extends Fragment {
    /**
     * Captured in onCreate and used for the API client, the broadcast manager, the layout manager
     * and both adapters.
     */
    public Context context;
    public ApiClient api;

    public View loadingLayout, errorLayout;
    public ConstraintLayout contentContainer;
    public SwipeRefreshLayout swipeRefresh;
    public GifImageView loadMoreView;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public BookshelfAdapter adapter;
    /**
     * page is the next page to fetch and starts at 1. loadedCount adds up the "show" counts since
     * the last page-1 reset. total is the server's row count from the latest 200 response and is 0
     * until one arrives. pageLimit is sent as "limit" and is also given to the scroll listener.
     */
    public int page = 1, loadedCount = 0, total, pageLimit = 100;
    /**
     * Set while a page request is in flight so scrolling cannot start a second one.
     */
    public boolean loading = false;
    /**
     * Passed to the adapter at setup and changed by ReturnLoanCallback. It is only cleared and
     * filled in place, and each change is followed by notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.book_shelf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound first, because loadPage touches adapter, swipeRefresh and the
        // loading layouts at once.
        bindViews(view);
        loadPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        api = ApiClient.getInstance(context);

        // Registered before any view exists, so a broadcast can arrive early; the receiver checks
        // adapter for that case.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("BROADCAST_SHELF"));
    }

    @Override
    public void onDestroy() {
        // Uses the context captured in onCreate, so it matches the registration made there.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);

        super.onDestroy();
    }

    public void bindViews(View view) {
        errorLayout = view.findViewById(R.id.connectionErrorLayout);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        contentContainer = view.findViewById(R.id.contentContainer);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        loadMoreView = view.findViewById(R.id.loadMore);

        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The listener hands the tapped row's loan id and its position to returnLoan unchanged.
        adapter = new BookshelfAdapter(items, context, new BookshelfAdapter.OnReturnListener() {
            @Override
            public void onReturn(String id_pinjam, int position) {
                returnLoan(id_pinjam, position);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(18, context));
        recyclerView.addOnScrollListener(new EndlessScrollListener(pageLimit, layoutManager) {
            @Override
            public void onLoadMore(int nextPage) {
                // page is the real counter; pages are asked for until loadedCount reaches total.
                if (loadedCount < total && !loading) {
                    page++;
                    loadPage();
                }
            }
        });

        // A pull to refresh restarts at page 1, which makes loadPage empty the list before
        // fetching.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadPage();
            }
        });
    }

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // page is reset even when there is no view yet, so the first load made later still
            // starts from page 1.
            page = 1;

            // Before the view exists onViewCreated loads page 1 itself.
            if (adapter != null) {
                loadPage();
            }
        }
    };

    public final void returnLoan(String id_pinjam, int position) {
        // The whole content stays hidden until ReturnLoanCallback gets a response and shows it
        // again.
        loadingLayout.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_pinjam", id_pinjam);

        // The callback keeps position and id_pinjam, so a success removes the row at that index
        // and a 401 retry resends the same return.
        api.post("https://books.example/api/wl/returnPinjam", formBody.build(), new ReturnLoanCallback(this, position, id_pinjam), null);
    }

    public final void loadPage() {
        // Set before anything else, so the scroll listener's !loading check blocks a second
        // request until one of the callbacks clears it.
        loading = true;
        // Page 1 means a fresh load: the count and list are emptied, any refresh spinner stops,
        // and the full-screen loader replaces the content. Later pages only show the small
        // load-more indicator.
        if (page == 1) {
            loadedCount = 0;
            items.clear();
            adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("page", String.valueOf(page));
        formBody.add("limit", String.valueOf(pageLimit));

        api.post("https://books.example/api/wl/storeUserKonten", formBody.build(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObj) {
                loadMoreView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                // Cleared for every response code, including 401, so scrolling can request again.
                loading = false;

                try {
                    int code = responseObj.getInt("code");

                    switch (code) {
                        case 200:
                            total = responseObj.getInt("total");
                            int show = responseObj.getInt("show");

                            // Example: with total 250 and limit 100, three pages return show 100,
                            // 100 and 50. loadedCount then reaches 250 and onLoadMore stops
                            // asking. A show of 0 leaves the list and the count unchanged.
                            if (show > 0) {
                                loadedCount += show;

                                JSONArray itemsArr = responseObj.getJSONArray("data");
                                // fillList fills items from this array. A page-1 load has already
                                // emptied items before its request.
                                api.fillList(items, itemsArr);

                                adapter.notifyDataSetChanged();
                            }

                            break;
                        // A 401 replaces the content with the error screen, and its retry button
                        // calls loadPage with page unchanged. Codes other than 200 and 401 match
                        // no case, so only the loaders are hidden.
                        case 401:
                            errorLayout.setVisibility(View.VISIBLE);
                            contentContainer.setVisibility(View.GONE);

                            Button btnRetry = errorLayout.findViewById(R.id.btnRetry);
                            btnRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorLayout.setVisibility(View.GONE);

                                    loadPage();
                                }
                            });

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject errorObj) {
                // The loaders end as on a response; the failed page is asked for again by the
                // next scroll, or by a swipe on page 1.
                loadMoreView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loading = false;
                // Example: a failure on page 3 leaves page at 2, so the next onLoadMore raises it
                // back to 3. Page 1 is never decremented.
                if (page > 1) {
                    page--;
                }
                api.showError();
            }
        }, null);
    }
}
