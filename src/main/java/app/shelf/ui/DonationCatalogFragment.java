/*
 * Lists the catalogue items that can be donated, with keyword search and a sort dialog, and loads
 * more pages as the user scrolls. The first page is not fetched here. It arrives as a JSON string
 * under the "data" argument, and onViewCreated parses it and also builds the adapter and the
 * scroll listener. Every later fetch goes through requestPage, which builds its form from the
 * shared page, keyword, sortBy and sortType fields and empties the list when page is 1. Search,
 * the four sort choices and scrolling each set those fields and then call requestPage.
 * Pull-to-refresh is turned off.
 */
package app.shelf.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;
import app.dialog.CustomAlertDialog;
import app.ui.CatalogAdapter;
import app.ui.SpaceItemDecoration;

import androidx.appcompat.app.AlertDialog;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class DonationCatalogFragment extends Fragment {
    public Context context;
    public ApiClient api;
    public EditText searchInput;
    public ImageButton sortButton;
    public SwipeRefreshLayout swipeRefresh;
    public View loadingLayout, errorLayout;
    public ConstraintLayout contentContainer;
    public GifImageView loadMoreView;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public CatalogAdapter adapter;
    /**
     * page is the next page to request. loadedCount adds up the "show" counts of the first page
     * and the requestPage responses. total comes from the latest response.
     */
    public int page = 1, loadedCount = 0, total = 0, pageLimit = 100;
    /**
     * A sortType of "-" means no sort, and requestPage then leaves out both sort fields whatever
     * sortBy holds. An empty keyword leaves out the keyword field.
     */
    public String sortBy = "-", sortType = "-", keyword = "";

    /**
     * Backs the CatalogAdapter. It is emptied in place on each page-1 request and filled by
     * api.fillList from each 200 response.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donation_catalogue, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        api = ApiClient.getInstance(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        try {
            // The parent passes the whole first-page response, so this parse reads the same
            // "total", "show" and "data" fields as a 200 response in requestPage.
            JSONObject catalogData = new JSONObject(getArguments().getString("data"));

            total = catalogData.getInt("total");
            int show = catalogData.getInt("show");

            // The first page's rows are added only when it has at least one. The list is set up
            // either way, so a search or sort on an empty catalogue has an adapter to fill.
            if (show > 0) {
                loadedCount += show;
                JSONArray itemsArr = catalogData.getJSONArray("data");
                api.fillList(items, itemsArr);
            }

            // Must be assigned before createScrollListener runs, because that method hands
            // layoutManager to the listener when it builds it.
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new CatalogAdapter(items, context);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new SpaceItemDecoration(16, 0));
            recyclerView.addOnScrollListener(createScrollListener());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void bindViews(View view) {
        errorLayout = view.findViewById(R.id.connectionErrorLayout);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        contentContainer = view.findViewById(R.id.contentContainer);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is disabled here, so the setRefreshing(false) in requestPage only makes
        // sure no spinner shows.
        swipeRefresh.setEnabled(false);
        recyclerView = view.findViewById(R.id.recyclerView);
        loadMoreView = view.findViewById(R.id.loadMore);

        searchInput = view.findViewById(R.id.searchKeyword);
        sortButton = view.findViewById(R.id.btnSort);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. As an inner class, its options write straight
                // into this fragment's sort fields.
                SortDialog sortDialog = new SortDialog(context);
                sortDialog.create().show();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyword is read only when the search action fires, not while the user
                    // types. An empty box clears the search on the next request.
                    keyword = searchInput.getText().toString();

                    // Reset and do reload
                    page = 1;
                    // A new search drops any chosen sort, so its results come back without sort
                    // fields.
                    sortType = "-";
                    sortBy = "-";
                    requestPage();

                    api.hideKeyboard(searchInput);

                    // Returning true marks the search action as handled. Other editor actions
                    // return false and keep their default behaviour.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Built once, in onViewCreated. It reads loadedCount, total, loading and page from the
     * fragment on each call, so resets by search or sort apply without a new listener.
     */
    public final EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(pageLimit, layoutManager) {
            // Loads the next page while not everything is loaded yet
            @Override
            public void onLoadMore(int currentPage) {
                // Example: with total 230 and pageLimit 100, pages of 100 and 100 bring
                // loadedCount to 200, which is below 230, so page 3 is requested. After its 30
                // rows loadedCount equals total and no more pages are asked for. The currentPage
                // argument is not used.
                if (loadedCount < total && !loading) {
                    page++;
                    requestPage();
                }
            }

            // Both scroll overrides only pass the call on to the base listener.
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
            }
        };
    }

    /**
     * Declared next to requestPage, but also read by the scroll listener before it asks for a
     * page.
     */
    public boolean loading = false;

    public final void requestPage() {
        // Cleared when the response or the failure arrives. While it is true the scroll listener
        // requests no further page.
        loading = true;
        // Page 1 is a fresh query: the count and list are emptied and the full-screen loader
        // replaces the content. Later pages only show the load-more indicator.
        if (page == 1) {
            loadedCount = 0;
            swipeRefresh.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);

            items.clear();
            adapter.notifyDataSetChanged();
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        // The four branches cover the search and sort combinations. page and limit are always
        // sent, keyword only when it is not empty, and sorttype with sortby only when a sort is
        // chosen. For example, keyword "atlas" with the title A-Z option sends page, limit,
        // keyword, sorttype "asc" and sortby "judul".
        FormBody.Builder formBody = null;

        if (sortType.equals("-")) {
            if (keyword.equals("")) {
                formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(pageLimit));
            } else {
                formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(pageLimit));
                formBody.add("keyword", keyword);
            }
        } else {
            if (keyword.equals("")) {
                formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(pageLimit));
                formBody.add("sorttype", sortType);
                formBody.add("sortby", sortBy);
            } else {
                formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(pageLimit));
                formBody.add("keyword", keyword);
                formBody.add("sorttype", sortType);
                formBody.add("sortby", sortBy);
            }
        }

        // This is the endpoint DonationFragment.loadCatalog uses for the first page, so the
        // argument page and these later pages share one response shape.
        api.post("https://books.example/api/wl/kontenNonKoleksi", formBody.build(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObj) {
                // The loaders are hidden for every response code, including errors, before the
                // body is read.
                loading = false;
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);

                try {
                    int code = responseObj.getInt("code");

                    switch (code) {
                        case 200:
                            total = responseObj.getInt("total");
                            int show = responseObj.getInt("show");

                            // A show of 0 adds nothing, so a page-1 query with no matches leaves
                            // the list empty after the reset above.
                            if (show > 0) {
                                loadedCount += show;

                                JSONArray itemsArr = responseObj.getJSONArray("data");
                                api.fillList(items, itemsArr);

                                adapter.notifyDataSetChanged();
                            }

                            break;
                        // The retry button repeats requestPage with the current page, keyword and
                        // sort unchanged.
                        case 401:
                            errorLayout.setVisibility(View.VISIBLE);
                            contentContainer.setVisibility(View.GONE);

                            Button btnRetry = errorLayout.findViewById(R.id.btnRetry);
                            btnRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorLayout.setVisibility(View.GONE);

                                    requestPage();
                                }
                            });
                            break;
                        // Any other code shows the server's "msg" in an alert whose OK button only
                        // closes it.
                        default:
                            CustomAlertDialog alert = new CustomAlertDialog(context);
                            alert.setTitle(context.getString(R.string.attention));
                            alert.setMessage(responseObj.getString("msg"));
                            alert.okButton.setOnClickListener(v -> alert.dialog.dismiss());
                            alert.create().show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject errorObj) {
                // The loaders end as on a response; the failed page is asked for again by the
                // next scroll, or by a search or sort on page 1.
                loading = false;
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                // Undoes the increment made by onLoadMore. For example, a failed page 3 leaves
                // page at 2, so the next scroll asks for 3 again.
                if (page > 1) {
                    page--;
                }
                api.showError();
            }
        }, null);
    }

    /**
     * Dialog builder whose create method sets up the four sort options. Each option closes the
     * dialog, stores a sort field and direction, and reloads from page 1, keeping any search
     * keyword.
     */
    public class SortDialog extends AlertDialog.Builder {
        public AlertDialog dialog;

        public TextView priceLowHighView, priceHighLowView, titleAZView, titleZAView;

        public SortDialog(Context context) {
            super(context);

            // Inflated with no parent because the dialog window hosts it.
            View sortLayout = LayoutInflater.from(context).inflate(R.layout.sort_donation_content_layout, null);
            setView(sortLayout);

            priceLowHighView = sortLayout.findViewById(R.id.priceLowHigh);
            priceHighLowView = sortLayout.findViewById(R.id.priceHighLow);

            titleAZView = sortLayout.findViewById(R.id.titleAZ);
            titleZAView = sortLayout.findViewById(R.id.titleZA);
        }

        @Override
        public AlertDialog create() {
            // The dialog is kept in a field so that each option's listener can dismiss it.
            dialog = super.create();
            // A transparent window background lets the inflated layout's own background show in
            // place of the default dialog background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            priceLowHighView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The two price options both use sortby "harga" and differ only in sorttype.
                    // Setting page to 1 makes requestPage empty the list before the sorted rows
                    // arrive.
                    sortBy = "harga";
                    sortType = "asc";
                    page = 1;
                    requestPage();
                }
            });
            priceHighLowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    sortBy = "harga";
                    sortType = "desc";
                    page = 1;
                    requestPage();
                }
            });

            titleAZView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The two title options use sortby "judul" in the same way, with "asc" here
                    // and "desc" below.
                    sortBy = "judul";
                    sortType = "asc";
                    page = 1;
                    requestPage();
                }
            });
            titleZAView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    sortBy = "judul";
                    sortType = "desc";
                    page = 1;
                    requestPage();
                }
            });

            return dialog;
        }
    }
}
