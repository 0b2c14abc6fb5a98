/*
 * Lists purchase orders in two tabs: pending (status 0) and done (status 2). onCreate starts a
 * chain in which fetchPendingTransactions posts status 0, keeps the raw response text and then
 * calls fetchDoneTransactions, which posts status 2 and, on success, calls setupTabs. The tabs are
 * built only after both requests return code 200, and each fragment receives its response as a
 * string argument together with its status. The loading view is shown at the start of the chain
 * and hidden only in setupTabs.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.ui.TabPagerAdapter;
import app.shelf.ui.TransactionFragment;
import app.util.ApiClient;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionList extends AppCompatActivity {

    private Context context = this;

    // views
    private Toolbar toolbar;
    private View loadingView, errorView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // vars
    private ApiClient apiClient;
    private TabPagerAdapter pagerAdapter;
    private TransactionFragment pendingFragment, doneFragment;
    /**
     * Whole response bodies turned into strings with toString so they fit in a fragment's argument
     * Bundle. Both must be set before setupTabs runs.
     */
    private String pendingJson, doneJson;

    private void bindViews(){
        loadingView = findViewById(R.id.loadingLayout);
        errorView = findViewById(R.id.connectionErrorLayout);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        // Links the tabs to the pager, so the tab row follows the pages and titles of the adapter
        // the pager receives later in setupTabs.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Called only from the done request's success, when both JSON strings are present. Each
     * fragment's "status" argument matches the status posted for its list.
     */
    private void setupTabs() {
        loadingView.setVisibility(View.GONE);

        Bundle b1 = new Bundle(), b2 = new Bundle();
        b1.putString("data", pendingJson);
        b1.putString("status", "0");

        b2.putString("data", doneJson);
        b2.putString("status", "2");

        // With this behaviour only the visible tab's fragment is moved to the resumed state, and
        // the other stays started.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pendingFragment = new TransactionFragment();
        pendingFragment.setArguments(b1);

        doneFragment = new TransactionFragment();
        doneFragment.setArguments(b2);

        pagerAdapter.addFragment(pendingFragment, getString(R.string.pending_transaction));
        pagerAdapter.addFragment(doneFragment, getString(R.string.done_transaction));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Second step of the chain. It does not show the loading view itself, because
     * fetchPendingTransactions already did.
     */
    private void fetchDoneTransactions() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("page", "1");
        params.add("status", "2");

        FormBody body = params.build();
        String url = "https://books.example/api/wl/listPO";
        apiClient.post(url, body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (json.getInt("code") == 200) {
                        doneJson = json.toString();
                        setupTabs();

                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        // Retry restarts from the pending request, so both lists are fetched again
                        // rather than only this one.
                        errorView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorView.setVisibility(View.GONE);
                                fetchPendingTransactions();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                // showError reports the failure. The chain stops here, and setupTabs is not
                // reached.
                apiClient.showError();
            }
        }, null);
    }

    /**
     * First step of the chain. On success it stores the pending list and immediately asks for the
     * done list.
     */
    private void fetchPendingTransactions() {
        loadingView.setVisibility(View.VISIBLE);
        FormBody.Builder params = new FormBody.Builder();
        params.add("page", "1");
        params.add("status", "0");

        FormBody body = params.build();
        String url = "https://books.example/api/wl/listPO";
        apiClient.post(url, body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (json.getInt("code") == 200) {
                        pendingJson = json.toString();
                        fetchDoneTransactions();

                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorView.setVisibility(View.GONE);
                                fetchPendingTransactions();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                apiClient.showError();
            }
        }, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_list);

        apiClient = ApiClient.getInstance(context);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindViews();

        // Starting with pending keeps the requests serial: the done request is sent only after the
        // pending one returns code 200.
        fetchPendingTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item is reported as handled, and only Up closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
