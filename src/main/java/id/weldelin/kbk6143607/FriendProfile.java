/*
 * Shows a friend's profile and their books, loading the books one page at a time. friendId comes
 * from the starting intent and is sent with every request. loadFriendBooks is the only loader:
 * page 1 clears the list and also fills the profile header, and later pages add to it.
 * Swipe-to-refresh resets page to 1. The scroll listener moves page forward while loadedCount is
 * below totalCount and no request is running. page, isLoading, loadedCount and totalCount form the
 * paging state shared by these calls.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import app.ui.SpaceItemDecoration;
import app.ui.BookListAdapter;
import app.dialog.CustomAlertDialog;
import app.util.ApiClient;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class FriendProfile extends AppCompatActivity {

    public Context context = this;

    public CircleImageView profileImage;

    public TextView fullNameText, usernameText;
    public View contentLayout;

    public String friendId;

    public ArrayList<HashMap<String, String>> friendBooks = new ArrayList<>();
    public BookListAdapter friendBooksAdapter;

    public ApiClient apiClient;

    public View connectionErrorView, loadingView;

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;

    public LinearLayoutManager layoutManager;

    public GifImageView loadMoreView;

    /**
     * page is the next page to request, loadedCount sums the show counts received, and totalCount
     * is the server's total. Example: total 250 with limit 100 loads pages 1 to 3, loadedCount
     * becomes 100, 200, then 250, and after that scrolling requests nothing.
     */
    public int page = 1, loadedCount = 0, totalCount = 0, limit = 100;
    public boolean isLoading = false;

    public CustomAlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_profile);

        apiClient = ApiClient.getInstance(context);

        Intent intent = getIntent();
        friendId = intent.getStringExtra("id_friend");

        initViews();

        setToolbarTitle(getString(R.string.friend_profile));

        loadFriendBooks();

    }

    public final void initViews() {
        profileImage = findViewById(R.id.imageProfile);

        fullNameText = findViewById(R.id.fullname);
        usernameText = findViewById(R.id.username);

        contentLayout = findViewById(R.id.contentLayout);

        connectionErrorView = findViewById(R.id.connectionErrorLayout);
        loadingView = findViewById(R.id.loadingLayout);

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        loadMoreView = findViewById(R.id.loadMore);

        alertDialog = new CustomAlertDialog(context);
        // Only the OK button is shown, and it dismisses the dialog.
        alertDialog.cancelButton.setVisibility(View.GONE);

        alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dialog.dismiss();
            }
        });

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        friendBooksAdapter = new BookListAdapter(friendBooks, context);
        recyclerView.setAdapter(friendBooksAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));

        // The listener is created after layoutManager is assigned, because it is passed that
        // manager.
        recyclerView.addOnScrollListener(createScrollListener());

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page first makes loadFriendBooks take its page-1 branch, which clears
                // the list.
                page = 1;
                loadFriendBooks();
            }
        });

    }

    public final EndlessScrollListener createScrollListener() {
        // The page argument here shadows the field, so the field is reached as
        // FriendProfile.this.page and the argument is not used.
        return new EndlessScrollListener(limit, layoutManager) {
            @Override
            public void onLoadMore(int page) {

                // The isLoading check stops a second request from starting while one is still
                // running.
                if(loadedCount < totalCount && !isLoading){
                    FriendProfile.this.page++;
                    loadFriendBooks();
                }

            }
        };
    }

    public void setToolbarTitle(String text){
        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(context, R.color.colorCloud));

        // show a custom title view
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(tv);
        // setDisplayOptions replaced all flags with DISPLAY_SHOW_CUSTOM, so the up arrow has to be
        // turned back on here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        // Returns true for every item, so all selections count as handled.
        return true;
    }

    public final void loadFriendBooks() {

        // Cleared again when the answer arrives.
        isLoading = true;

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("page", String.valueOf(page));
        formBodyBuilder.add("limit", String.valueOf(limit));
        formBodyBuilder.add("id_friend", friendId);

        FormBody formBody = formBodyBuilder.build();

        // Page 1 empties the list before the request, so a refresh starts clean. The swipe spinner
        // is stopped and the full loading view is used instead.
        if(page == 1){
            friendBooks.clear();
            loadedCount = 0;
            friendBooksAdapter.notifyDataSetChanged();

            refreshLayout.setRefreshing(false);

            loadingView.setVisibility(View.VISIBLE);
        }else{
            loadMoreView.setVisibility(View.VISIBLE);
        }

        apiClient.post("https://books.example/api/wl/friendBooks", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                isLoading = false;

                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    int code = response.getInt("code");

                    if(code == 200){

                        totalCount = response.getInt("total");

                        // The profile header is parsed only with the first page.
                        if(page == 1)
                        {
                            JSONObject profile = response.getJSONObject("profile");

                            fullNameText.setText(profile.getString("nama"));
                            usernameText.setText(profile.getString("username"));

                            RequestCreator creator =  Picasso.get().load(profile.getString("photo"));
                            creator.fit();
                            creator.centerCrop();
                            creator.placeholder(R.mipmap.ic_launcher);
                            creator.error(R.mipmap.ic_launcher);
                            creator.into(profileImage);

                        }

                        int show = response.getInt("show");

                        // A show of zero leaves both the list and loadedCount unchanged.
                        if(show > 0){
                            loadedCount += show;

                            apiClient.fillList(friendBooks, response.getJSONArray("data"));

                            friendBooksAdapter.notifyDataSetChanged();
                        }

                    }else if(code == 401){

                        connectionErrorView.setVisibility(View.VISIBLE);

                        Button btnTryAgain = connectionErrorView.findViewById(R.id.btnRetry);
                        btnTryAgain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorView.setVisibility(View.GONE);
                                // Retry asks again for the same page value.
                                loadFriendBooks();
                            }
                        });

                    }else{
                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(JSONObject response) {
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                // The next scroll asks for the page that failed again.
                if(page > 1){
                    page--;
                }
                apiClient.showError();
            }
        }, null);

    }
}
