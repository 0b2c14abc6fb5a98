/*
 * Lists stored notifications once, when the screen is created, using views provided by
 * BaseScrollingActivity. The adapter is given the same notifications list that fillList later
 * fills, so notifyDataSetChanged is enough to show the rows. There is no refresh or paging, and
 * both the loader and swipe refresh are turned off.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.SpaceItemDecoration;
import app.ui.NotificationAdapter;

import id.weldelin.kbk6143607.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationList extends BaseScrollingActivity {

    public ArrayList<HashMap<String, String>> notifications;
    public LinearLayoutManager layoutManager;
    public NotificationAdapter adapter;

    public NotificationList() {
        // Created in the constructor so the list exists before onCreate hands it to the adapter.
        notifications = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first, before any use of the base class's view fields below.
        initViews();
        showEmptyMessage(getString(R.string.notification_list));
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter(notifications, context);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(4, 0));
        loadingView.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(false);

        try {
            JSONArray items = apiClient.getNotifications();
            // A null or empty result leaves the list empty and skips the adapter update.
            if (items != null && items.length() > 0) {
                apiClient.fillList(notifications, items);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Log.e("[BOOKSHELF]", "42 : " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
