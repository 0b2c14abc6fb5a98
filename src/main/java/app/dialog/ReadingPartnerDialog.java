/*
 * Non-cancelable dialog that lists the user's friends, fetched page by page from the server, and
 * reports the id of the friend tapped. The constructor attaches a FriendListAdapter over the
 * shared friends list and sends the first request at once. Scrolling asks for the next page while
 * fewer rows have loaded than the server's total, and each reply appends rows and refreshes the
 * adapter. A row tap dismisses the dialog and passes that row's id_friend to the listener.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ApiClient;

import app.ui.SpaceItemDecoration;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPartnerDialog extends AlertDialog.Builder {
    public ImageButton closeButton;
    public View dialogView;
    public Context context;
    public FriendListAdapter friendAdapter;
    public LinearLayoutManager layoutManager;
    public ApiClient apiClient;
    public RecyclerView recyclerView;
    /**
     * page is the page last requested, starting at 1. limit is sent as the page size and also
     * given to the scroll listener. total comes from the latest reply, and loadedCount adds up
     * each reply's show count. With total 250 and limit 100, pages 1 to 3 load, and after that
     * loadedCount 250 is no longer below total.
     */
    public int page = 1, limit = 100, total = 0, loadedCount = 0;
    /**
     * Set to true from sending a request until its reply or failure, so scrolling cannot start a
     * second overlapping request.
     */
    public boolean loading = false;
    public AlertDialog dialog;
    public ArrayList<HashMap<String, String>> friends = new ArrayList<>();
    public OnPartnerSelectedListener listener;

    public ReadingPartnerDialog(Context context, OnPartnerSelectedListener listener) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(
                R.layout.reading_partner_dialog, null);
        setView(dialogView);
        this.listener = listener;
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        closeButton = dialogView.findViewById(R.id.btnClose);
        apiClient = ApiClient.getInstance(context);
        setCancelable(false);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        this.context = context;
        friendAdapter = new FriendListAdapter(friends,context, new FriendListAdapter.OnFriendClickListener() {
            @Override
            public void onFriendSelected(String readerId) {
                dialog.dismiss();
                ReadingPartnerDialog.this.listener.onPartnerSelected(readerId);
            }
        });
        recyclerView.setAdapter(friendAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(16,0));
        recyclerView.addOnScrollListener(createScrollListener());
        // Called from the constructor, so the request starts as soon as the builder exists,
        // whether or not the dialog is ever shown.
        loadFriendList();
    }

    public final EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(limit, layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                // Fetch the next page only while more friends remain and no request is running
                if(loadedCount < total && !loading) {
                    // page moves forward before the request; onFailure steps it back.
                    page++;
                    loadFriendList();
                }
            }
        };
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public final void loadFriendList() {
        String url = "https://api.example/api/wl/friendList";
        loading = true;
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", String.valueOf(page));
        formBuilder.add("limit", String.valueOf(limit));
        FormBody requestBody = formBuilder.build();
        apiClient.post(url, requestBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                loading = false;
                try {
                    // For any other code the server's msg is shown, and total and loadedCount keep
                    // their values.
                    if(response.getInt("code") == 200) {
                        total = response.getInt("total");
                        // A page with show 0 still updates total but adds no rows.
                        if(response.getInt("show") > 0) {
                            loadedCount = loadedCount + response.getInt("show");
                            // fillList is given friends, the same list object the adapter was
                            // built with, so notifying the adapter displays whatever fillList
                            // added.
                            apiClient.fillList(friends, response.getJSONArray("data"));
                            friendAdapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field in the reply lands here and shows the generic
                    // network error; loading was already cleared above.
                    Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                loading = false;
                // The next scroll asks for the page that failed again.
                if(page > 1) {
                    page--;
                }
                apiClient.showError();
            }
        }, null);
    }

    public interface OnPartnerSelectedListener {
        void onPartnerSelected(String readerId);
    }

}
