/*
 * Builds a catalogue screen whose tabs are departments fetched from the menu endpoint, each tab
 * being a two-column grid of that department's categories. onCreate gets the ApiClient, binds the
 * views in setupViews and then calls loadMenu, which needs container, dialog and the two overlay
 * views to exist already. On a 200 response every department becomes a CategoryGridFragment that
 * gets its category array as a JSON string argument and renders it without further requests. A 401
 * shows a connection-error view with a retry button, any other code shows the server message in a
 * dialog, and a failed request goes to the ApiClient's showError.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.util.ApiClient;
import app.dialog.CustomAlertDialog;
import app.ui.scroll.BaseScrollFragment;
import app.ui.CategoryAdapter;
import app.ui.GridSpacingDecoration;
import app.ui.TabPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends AppCompatActivity {

    public ApiClient apiClient;
    public Context context = this;
    public Toolbar toolbar;
    public CoordinatorLayout container;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public TabPagerAdapter pagerAdapter;
    public CustomAlertDialog dialog;
    public View loadingView;
    public View errorView;

    /**
     * A pager page that draws its categories from the "data" argument set by loadMenu, using the
     * base fragment's views once initViews has bound them.
     */
    public static class CategoryGridFragment extends BaseScrollFragment {

        public ArrayList<HashMap<String, String>> categories = new ArrayList<>();
        public ApiClient apiClient;
        public GridLayoutManager gridManager;
        public CategoryAdapter categoryAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // context is inherited from the base fragment and is set here, before onViewCreated
            // uses it for the layout manager, the adapter and the spacing.
            context = getContext();
            apiClient = ApiClient.getInstance(context);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            initViews(view);
            // The categories come with the argument, so the base layout's loading view goes at once.
            loadingLayout.setVisibility(View.GONE);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The list is fixed by the argument, so a pull has nothing to fetch and only
                    // stops the spinner.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            try {
                JSONArray categoryArray = new JSONArray(getArguments().getString("data"));
                // An empty array leaves the grid without a layout manager or adapter, so the page
                // draws nothing.
                if (categoryArray.length() > 0) {
                    gridManager = new GridLayoutManager(context, 2);
                    recyclerView.setLayoutManager(gridManager);

                    // categories starts empty for each fragment instance; fillList adds the
                    // array's entries to it before the adapter is built on that list.
                    apiClient.fillList(categories, categoryArray);
                    categoryAdapter = new CategoryAdapter(categories, context);
                    recyclerView.setAdapter(categoryAdapter);
                    recyclerView.addItemDecoration(new GridSpacingDecoration(4, context));
                }
            } catch (JSONException e) {
                // A malformed argument is only logged, and the page stays empty.
                e.printStackTrace();
            }
        }
    }

    public void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        tabLayout.setupWithViewPager(viewPager);

        container = findViewById(R.id.container);
        dialog = new CustomAlertDialog(context);
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);

        // Both overlays fill their parent; loadMenu adds them to container and removes them as
        // needed.
        ConstraintLayout.LayoutParams params =
                new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

        loadingView.setLayoutParams(params);
        errorView.setLayoutParams(params);
    }

    public final void loadMenu() {
        // loadingView stays in the container while the request runs. A response with any code
        // removes it first, so each branch starts from the bare container; so does a failure.
        container.addView(loadingView);
        apiClient.get("https://ebook.example/api/wl/menu", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                container.removeView(loadingView);
                try {
                    int code = responseObject.getInt("code");
                    if (code == 200) {
                        // A fresh adapter is made on each successful load, so a retried menu
                        // replaces the tabs rather than adding to old ones.
                        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                        JSONArray departmentArray = responseObject.getJSONArray("data_departemen");
                        // Each department adds one tab in response order. For example, three
                        // departments give three tabs, each titled with its nama_departemen and
                        // holding its data_kategori array.
                        for (int i = 0; i < departmentArray.length(); i++) {
                            JSONObject departmentObject = departmentArray.getJSONObject(i);
                            JSONArray categoryArray = departmentObject.getJSONArray("data_kategori");

                            Bundle bundle = new Bundle();
                            // The category array travels as JSON text, which the grid fragment
                            // parses back in onViewCreated.
                            bundle.putString("data", categoryArray.toString());

                            Fragment categoryFragment = new CategoryGridFragment();
                            categoryFragment.setArguments(bundle);

                            pagerAdapter.addFragment(categoryFragment, departmentObject.getString("nama_departemen"));
                        }

                        viewPager.setAdapter(pagerAdapter);
                    } else if (code == 401){
                        // Adding errorView while it still has a parent would throw, so the retry
                        // below removes it before calling loadMenu again.
                        container.addView(errorView);
                        Button retryButton = errorView.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                container.removeView(errorView);
                                loadMenu();
                            }
                        });
                    } else {
                        dialog.setTitle(getString(R.string.attention));
                        dialog.setMessage(responseObject.getString("msg"));
                        // Only the OK button is shown, and it just dismisses the dialog; the
                        // screen stays without tabs.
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
                container.removeView(loadingView);
                // A failure gets no retry view here; the ApiClient's showError handles it.
                apiClient.showError();
            }
        }, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);

        // apiClient must be set before loadMenu, which uses it for the request.
        apiClient = ApiClient.getInstance(context);

        setupViews();
        loadMenu();
    }

    /**
     * Every item is reported as handled; only the up arrow acts, and it finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }
}
