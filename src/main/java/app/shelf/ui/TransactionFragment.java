/*
 * Shows one status tab of the user's orders, first from a listPO response passed as the "data"
 * argument and later from a fresh request on each pull. onCreate takes the shared ApiClient, and
 * onViewCreated wires the list, the adapter and pull-to-refresh before filling the rows. A
 * code-200 answer goes back through showTransactions, the same path the argument takes. The
 * transactions list is the adapter's own backing list, so it is cleared and refilled in place and
 * never replaced. onViewCreated must run before loadTransactions, because it sets status and
 * builds the adapter.
 */
package app.shelf.ui;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.SpaceItemDecoration;
import app.ui.TransactionAdapter;
import app.ui.scroll.BaseScrollFragment;
import app.util.ApiClient;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the transaction list: the orders of one status ("0" pending, "2" done). The first
 * list comes with the "data" argument (the whole listPO response); a pull loads it again.
 */
public class TransactionFragment extends BaseScrollFragment {

    /**
     * Shared client from getInstance, set in onCreate once a context exists. It both posts
     * requests and turns JSON arrays into row maps.
     */
    public ApiClient apiClient;
    /**
     * The same instance is handed to the adapter. Reassigning it would leave the adapter drawing a
     * stale list.
     */
    public ArrayList<HashMap<String, String>> transactions = new ArrayList<>();
    public TransactionAdapter transactionAdapter;
    /**
     * Sent with every reload, for example "0" or "2"; read once from the "status" argument.
     */
    public String status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is inherited from BaseScrollFragment and is set here so the ApiClient and the
        // adapter built later receive it.
        context = getContext();
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first rows come from the argument and not from a request, so there is nothing to
        // wait for.
        loadingLayout.setVisibility(View.GONE);
        status = getArguments().getString("status");

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        transactionAdapter = new TransactionAdapter(transactions, context);
        recyclerView.setAdapter(transactionAdapter);
        // Rows are spaced 8 px below each one, with no side padding.
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTransactions();
            }
        });

        try {
            showTransactions(new JSONObject(getArguments().getString("data")));
        } catch (JSONException e) {
            // Invalid JSON in the argument is logged and the tab stays empty until a pull.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the rows with the response's "data".
     */
    public final void showTransactions(JSONObject response) throws JSONException {
        // Without this clear, each pull would append a second copy of the rows. getJSONArray
        // throws if "data" is missing, before any row is added.
        transactions.clear();
        apiClient.fillList(transactions, response.getJSONArray("data"));
        transactionAdapter.notifyDataSetChanged();
    }

    /**
     * Same request as TransactionList makes for this tab's status.
     */
    public final void loadTransactions() {
        // Hides an error view left over from an earlier non-200 answer before the new request goes
        // out.
        connectionErrorLayout.setVisibility(View.GONE);

        FormBody.Builder params = new FormBody.Builder();
        // Only page 1 is asked for, so a pull resets the tab to the first page.
        params.add("page", "1");
        params.add("status", status);

        apiClient.post("https://books.example/api/wl/listPO", params.build(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The refresh spinner stops on every answer, whatever its code.
                swipeRefreshLayout.setRefreshing(false);
                try {
                    if (json.getInt("code") == 200) {
                        showTransactions(json);
                    } else {
                        // Retry hides this view and repeats the request.
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        // setOnClickListener replaces the previous listener, so repeated non-200
                        // answers never stack retries.
                        connectionErrorLayout.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadTransactions();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                swipeRefreshLayout.setRefreshing(false);
                // A failed request only shows the client's general error; the error view stays
                // hidden because it was hidden before the request.
                apiClient.showError();
            }
        }, null);
    }
}
