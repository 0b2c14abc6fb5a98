/*
 * Shows the user's reading partners as a paged list from the friend list endpoint, and lets the
 * user add a partner by scanning a QR code or show their own code. loadFriendList is the one
 * loader: onCreate, pull-to-refresh, the endless scroll listener, a successful add and the retry
 * button all call it. It is steered by currentPage, loadedCount, totalCount and the loading flag.
 * setupQrScanner must run before the broadcast receiver is registered, since it creates both
 * scanDialog and qrReceiver.
 */
package id.weldelin.kbk6143607;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.BeepManager;

import app.util.ApiClient;
import app.dialog.LoadingDialog;
import app.dialog.QrCodeDialog;
import app.dialog.QrScanDialog;
import app.ui.BaseListAdapter;
import app.ui.SpaceItemDecoration;

import id.weldelin.kbk6143607.base.BaseScrollingActivity;

import ext.widget.recycler.list.scroll.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPartnerList extends BaseScrollingActivity {

    /**
     * Rows of the list, shared with friendAdapter; loadFriendList empties it on page 1 and appends
     * the rows of each later page.
     */
    public ArrayList<HashMap<String, String>> partners = new ArrayList<>();
    public BaseListAdapter friendAdapter;
    public LinearLayoutManager layoutManager;
    public BroadcastReceiver qrReceiver;
    public AlertDialog scanDialog, loadingDialog;
    public LoadingDialog loadingDialogBuilder;

    /**
     * True from the start of a loadFriendList request until its answer or failure; the scroll
     * listener fetches no page while it is set.
     */
    public boolean loading = false;
    /**
     * The user's own code, from the friend list answer; partners scan it from QrCodeDialog.
     */
    public String userQrCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        showEmptyMessage(getString(R.string.friend_list));

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        friendAdapter = new BaseListAdapter(partners, context);
        recyclerView.setAdapter(friendAdapter);
        recyclerView.addOnScrollListener(createScrollListener());
        recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));
        // The first fetch starts only once the adapter is attached, since loadFriendList calls
        // notifyDataSetChanged on friendAdapter.
        loadFriendList();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // All paging counters are reset before reloading because loadFriendList does not
                // reset loadedCount itself; without this the scroll check would compare stale
                // counts.
                currentPage = 1;
                loadedCount = 0;
                totalCount = 0;
                loadFriendList();
            }
        });

        loadingDialogBuilder = new LoadingDialog(context);
        // One dialog is built here and reused for every add request started in onCodeScanned.
        loadingDialog = loadingDialogBuilder.create();

        setupQrScanner();

        // qrReceiver exists only because setupQrScanner ran just above; the registration is paired
        // with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(qrReceiver,
                new IntentFilter("BROADCAST_ADD_QR"));
    }

    // Loads the next page while fewer items than the total have been loaded
    public final EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(pageSize, layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // With 25 partners and a page size of 10, loadedCount goes 10, 20, 25; at 25 the
                // check 25 < 25 fails and no further page is requested.
                if (loadedCount < totalCount && !loading) {
                    currentPage++;
                    loadFriendList();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_partner, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.nav_add_partner) {
            // Runtime camera permission exists only from API 23 (M); on older versions it is
            // granted at install, so the scanner opens at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    // The request code 2002 is what onRequestPermissionsResult matches to open the
                    // scanner once the user answers.
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            2002);
                } else {
                    scanDialog.show();
                }
            } else {
                scanDialog.show();
            }
        } else if (item.getItemId() == R.id.nav_my_qr) {
            QrCodeDialog qrDialog = new QrCodeDialog(context);
            qrDialog.create().show();
            // Shows userQrCode as stored by the last successful friend list answer.
            qrDialog.showQrCode(userQrCode);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2002:
                // An empty grantResults array means the request was cancelled; that case and a
                // denial both end in the warning toast instead of the scanner.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanDialog.show();
                } else {
                    Toast.makeText(context, getString(R.string.warning_scanner_dialog), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreate before the activity is torn down.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(qrReceiver);
        super.onDestroy();
    }

    public final void setupQrScanner() {
        Intent scannerIntent = getIntent();
        BeepManager beepManager = new BeepManager(this);
        // The scanner dialog gets this activity's intent and a BeepManager; each scanned code is
        // posted to the add-friend endpoint as the form field qr.
        QrScanDialog scanDialogBuilder = new QrScanDialog(context, scannerIntent, beepManager, new QrScanDialog.OnCodeScannedListener() {
            @Override
            public void onCodeScanned(String qrCode) {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("qr", qrCode);
                FormBody formBody = builder.build();
                loadingDialog.show();
                apiClient.post("https://library.example/api/wl/addFriendList", formBody, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            int errorCode = result.getInt("code");
                            // On success the paging counters and list are reset and page 1 is
                            // reloaded, so the new partner appears in the server's order.
                            if (errorCode == 200) {
                                currentPage = 1;
                                loadedCount = 0;
                                totalCount = 0;
                                partners.clear();
                                friendAdapter.notifyDataSetChanged();
                                loadFriendList();
                            } else {
                                // Any other code shows the server's msg text as a toast.
                                String response = result.getString("msg");
                                Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        apiClient.showError();
                    }
                }, loadingDialog);
            }
        });
        scanDialog = scanDialogBuilder.create();

        // Closes the scanner dialog when BROADCAST_ADD_QR is received
        qrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The check keeps the broadcast from acting on a dialog that is not open.
                if (scanDialog.isShowing()) {
                    scanDialog.dismiss();
                }
            }
        };
    }

    public final void loadFriendList() {
        // Set before the request so a scroll during it cannot start a second one.
        loading = true;
        // Page 1 swaps the content for the full loading view and empties the list; later pages
        // keep the rows and show only loadMoreView.
        if (currentPage == 1) {
            loadingView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
            // Stops the pull-to-refresh spinner, since loadingView takes over as the progress
            // indicator.
            swipeRefreshLayout.setRefreshing(false);
            partners.clear();
            friendAdapter.notifyDataSetChanged();
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(currentPage));
        builder.add("limit", String.valueOf(pageSize));
        FormBody formBody = builder.build();
        apiClient.post("https://library.example/api/wl/friendList", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Every answer, whatever its code, ends the loading state and restores the content
                // view.
                loading = false;
                loadingView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                try {
                    int errorCode = result.getInt("code");
                    if (errorCode == 200) {
                        // total is the server's full partner count and show the number of rows in
                        // this page; only a page with rows adds to loadedCount.
                        totalCount = result.getInt("total");
                        // The user's QR code is replaced on every successful page.
                        userQrCode = result.getString("qr");
                        if (result.getInt("show") > 0) {
                            loadedCount += result.getInt("show");
                            apiClient.fillList(partners, result.getJSONArray("data"));
                            friendAdapter.notifyDataSetChanged();
                        }
                    } else if (errorCode == 401) {
                        // On 401 the content is swapped for the connection error view; its retry
                        // button asks for the same currentPage again, and each 401 replaces the
                        // earlier click listener.
                        connectionErrorView.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        Button retry = connectionErrorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectionErrorView.setVisibility(View.GONE);
                                loadFriendList();
                            }
                        });
                    } else {
                        String response = result.getString("msg");
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                loading = false;
                loadingView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                // The next scroll asks for the page that failed again.
                if (currentPage > 1) {
                    // Page 1 is never decremented; a pull to refresh reloads it instead.
                    currentPage--;
                }
                apiClient.showError();
            }
        }, null);
    }
}
