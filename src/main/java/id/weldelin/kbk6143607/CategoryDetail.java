/*
 * Lists the books of one category page by page, optionally narrowed to one sub-category chosen
 * from a dialog. allCategories picks the loader: loadCategories posts id_kategori and
 * loadSubCategories posts id_sub_kategori. Both loaders share the list, the base activity's paging
 * counters and the loading flag. Page 1 resets the list and shows the full-screen loader, while
 * later pages show the footer loader. The scroll listener, the pull to refresh and the dialog
 * choice each set currentPage and call the loader for the current filter. A 200 adds rows, a 401
 * shows a retry view, and any other code shows the server's message in a dialog.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.SubCategoryDialog;
import app.util.ApiClient;
import app.dialog.CustomAlertDialog;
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

public class CategoryDetail extends BaseScrollingActivity {

    /**
     * true means the whole category is listed, false means only the sub-category in subCategoryId;
     * the scroll listener and the pull to refresh read it to choose the loader.
     */
    public boolean allCategories = true;
    /**
     * categoryId comes from the intent's id_kategori extra; subCategoryId is set only when a
     * sub-category other than the "0" entry is picked.
     */
    public String subCategoryId, categoryId;
    public CustomAlertDialog dialog;
    public SubCategoryDialog subCategoryDialog;
    /**
     * Rows shared with contentAdapter; fillList appends each page to this list, and page 1 clears
     * it first.
     */
    public ArrayList<HashMap<String, String>> contents = new ArrayList<>();
    public LinearLayoutManager linearManager;
    public BookListAdapter contentAdapter;
    /**
     * Set while a page request is in flight so scrolling cannot start a second one. It is cleared
     * when a response or a failure arrives.
     */
    public boolean loading = false;

    /**
     * Has to be built after linearManager is set, since the listener is given that manager along
     * with pageSize.
     */
    public final EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(pageSize, linearManager) {
            @Override
            public void onLoadMore(int page) {
                // Loads more only while fewer rows are loaded than the server's count and no
                // request is pending. If pageSize were 10 and the count 25, pages 1, 2 and 3 would
                // bring loadedCount to 10, 20 and 25, after which scrolling asks for nothing.
                if (loadedCount < totalCount && !loading) {
                    // The page number comes from currentPage, not from the listener's page
                    // argument, so the loaders and the refresh keep a single counter.
                    currentPage++;
                    if (allCategories) {
                        loadCategories();
                    } else {
                        loadSubCategories();
                    }
                }
            }
        };
    }

    /**
     * Requests currentPage of the whole category and appends its rows. It must not run before
     * contentAdapter exists, since page 1 notifies the adapter at once.
     */
    public final void loadCategories() {
        loading = true;
        // Page 1 means a fresh list. Old rows and their count are cleared and the adapter notified
        // before the request, so results from another filter never mix in. Later pages only show
        // the footer view.
        if (currentPage == 1) {
            loadedCount = 0;
            swipeRefreshLayout.setRefreshing(false);
            contents.clear();
            contentAdapter.notifyDataSetChanged();
            loadingView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        // A retry after a 401 also starts here, so the error view is hidden for every new request.
        connectionErrorView.setVisibility(View.GONE);

        FormBody.Builder formBuilder = new FormBody.Builder();
        // page and limit are sent as decimal strings; limit is the same pageSize the scroll
        // listener uses.
        formBuilder.add("page", String.valueOf(currentPage));
        formBuilder.add("limit", String.valueOf(pageSize));
        formBuilder.add("id_kategori", categoryId);
        FormBody param = formBuilder.build();

        apiClient.post("https://ebook.example/api/wl/listContentCategory", param, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                loadingView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                // The flag is cleared before the code is read, so a 401, a message dialog or a
                // parse error still lets the next scroll try again.
                loading = false;
                try {
                    int code = responseObject.getInt("code");
                    if (code == 200) {
                        // count becomes totalCount, the value the scroll listener compares
                        // loadedCount against.
                        totalCount = responseObject.getInt("count");
                        // total is what gets added to loadedCount; a zero leaves both loadedCount
                        // and the list unchanged.
                        if (responseObject.getInt("total") > 0) {
                            loadedCount += responseObject.getInt("total");

                            JSONArray contentArray = responseObject.getJSONArray("data");
                            apiClient.fillList(contents, contentArray);
                            contentAdapter.notifyDataSetChanged();
                        }
                    } else if (code == 401){
                        connectionErrorView.setVisibility(View.VISIBLE);
                        Button retryButton = connectionErrorView.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retries the same currentPage; on page 1 that clears the list
                                // again first.
                                loadCategories();
                            }
                        });
                    } else {
                        // Any other code shows the server's msg with only an OK button, which just
                        // closes the dialog.
                        dialog.setTitle(getString(R.string.attention));
                        dialog.setMessage(responseObject.getString("msg"));
                        dialog.cancelButton.setVisibility(View.GONE);
                        dialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dialog.dismiss();
                            }
                        });

                        dialog.create().show();
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // The loaders end as on a response; the failed page is asked for again by the
                // next scroll, or by a pull on page 1.
                loadingView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;
                // Stepping back keeps the failed page as the next one requested. If page 3 fails,
                // currentPage returns to 2 and the next scroll raises it to 3 again; page 1 is
                // never lowered.
                if (currentPage > 1) {
                    currentPage--;
                }
                apiClient.showError();
            }
        }, null);
    }

    /**
     * Same flow as loadCategories, but filtered by subCategoryId and posted to the sub-category
     * endpoint; its 401 retry calls this method again.
     */
    public final void loadSubCategories() {
        loading = true;
        if (currentPage == 1) {
            loadedCount = 0;
            swipeRefreshLayout.setRefreshing(false);
            contents.clear();
            contentAdapter.notifyDataSetChanged();
            loadingView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        connectionErrorView.setVisibility(View.GONE);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", String.valueOf(currentPage));
        formBuilder.add("limit", String.valueOf(pageSize));
        formBuilder.add("id_sub_kategori", subCategoryId);
        FormBody param = formBuilder.build();

        apiClient.post("https://ebook.example/api/wl/listContentSubCategory", param, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                loadingView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;
                try {
                    int code = responseObject.getInt("code");
                    if (code == 200) {
                        totalCount = responseObject.getInt("count");
                        if (responseObject.getInt("total") > 0) {
                            loadedCount += responseObject.getInt("total");

                            JSONArray contentArray = responseObject.getJSONArray("data");
                            apiClient.fillList(contents, contentArray);
                            contentAdapter.notifyDataSetChanged();
                        }
                    } else if (code == 401){
                        connectionErrorView.setVisibility(View.VISIBLE);
                        Button retryButton = connectionErrorView.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadSubCategories();
                            }
                        });
                    } else {
                        dialog.setTitle(getString(R.string.attention));
                        dialog.setMessage(responseObject.getString("msg"));
                        dialog.cancelButton.setVisibility(View.GONE);
                        dialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dialog.dismiss();
                            }
                        });

                        dialog.create().show();
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // The loaders end as on a response; the failed page is asked for again by the
                // next scroll, or by a pull on page 1.
                loadingView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;
                if (currentPage > 1) {
                    currentPage--;
                }
                apiClient.showError();
            }
        }, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        showEmptyMessage(getIntent().getStringExtra("nama_kategori"));

        categoryId = getIntent().getStringExtra("id_kategori");

        // linearManager must be set before createScrollListener is called below, and
        // contentAdapter before loadCategories, which notifies it on page 1.
        linearManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearManager);
        contentAdapter = new BookListAdapter(contents, context);
        recyclerView.setAdapter(contentAdapter);
        recyclerView.addOnScrollListener(createScrollListener());
        recyclerView.addItemDecoration(new SpaceItemDecoration(16, 0));

        // The dialog is created before the first request, because a response that is neither 200
        // nor 401 uses it.
        dialog = new CustomAlertDialog(context);

        // The screen opens on all content of the category, matching allCategories starting as
        // true.
        loadCategories();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always restarts at page 1 of the current filter, which clears the list.
                currentPage = 1;
                if (allCategories) {
                    loadCategories();
                } else {
                    loadSubCategories();
                }
            }
        });

        try {
            // The intent's data extra holds the sub-categories as a JSON array. If it does not
            // parse, subCategoryDialog is never built and the menu item does nothing.
            JSONArray subCategoryArray = new JSONArray(getIntent().getStringExtra("data"));
            // Entry with id "0" stands for all content of the category
            JSONObject firstObject = new JSONObject();
            firstObject.put("id_sub_kategori", "0");
            firstObject.put("nama_sub_kategori", getString(R.string.all_content));

            JSONArray array = new JSONArray();

            // Builds a list one longer than the server's, with the "0" entry first. For two
            // sub-categories, i = 0 puts the all-content entry, and i = 1 and 2 put entries 0 and
            // 1.
            for (int i = 0; i < (subCategoryArray.length() + 1); i++) {
                if (i == 0) {
                    array.put(firstObject);
                } else {
                    array.put(subCategoryArray.getJSONObject(i - 1));
                }
            }

            subCategoryDialog = SubCategoryDialog.newInstance();

            Bundle bundle = new Bundle();
            bundle.putString("data", array.toString());
            subCategoryDialog.setArguments(bundle);

            // The dialog reports the picked id and name; only the id is used.
            subCategoryDialog.listener = new SubCategoryDialog.OnSubCategoryClickListener() {
                @Override
                public void onSubCategorySelected(String id, String name) {
                    subCategoryDialog.dismiss();
                    // Any pick resets to page 1, so the list is cleared and refilled for the new
                    // filter; "0" returns to the whole category.
                    if (!id.equals("0")) {
                        allCategories = false;
                        subCategoryId = id;
                        currentPage = 1;
                        loadSubCategories();
                    } else {
                        allCategories = true;
                        currentPage = 1;
                        loadCategories();
                    }
                }
            };
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.navigation_sub_category:
                // Guards against the dialog never having been built when the sub-category data
                // failed to parse.
                if (subCategoryDialog != null) {
                    subCategoryDialog.show(getSupportFragmentManager(), "Sub Category");
                }
                break;
            default:
                break;
        }
        return true;
    }
}
