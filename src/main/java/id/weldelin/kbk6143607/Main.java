/*
 * Runs the app's main screen. It loads startup data in a chain of requests: home sections, then
 * news, then the user profile. Each step starts the next only when the body's code is 200. A 401
 * shows a retry view for that step, and any other code shows a dialog with the server's msg. Once
 * all three responses are stored, five fragments are stacked in one container and the bottom
 * navigation switches between them by hiding and showing. Toolbar badges show cart and
 * notification counts. Local broadcasts refresh these badges or force a logout, and a cart result
 * is kept in a flag until onResume.
 */
package id.weldelin.kbk6143607;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.HomeSectionAdapter;
import app.dialog.CustomAlertDialog;
import app.util.ApiClient;
import app.common.core.ui.AccountFragment;
import app.shelf.ui.BookShelfFragment;
import app.shelf.ui.DonationFragment;
import app.common.core.ui.LibraryFragment;
import app.common.core.ui.NewsFragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Random;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity {

    /**
     * This activity itself, used as the context for the API client, intents, toasts and the local
     * broadcast manager.
     */
    public Context context = this;
    /**
     * Fetched again in onResume and onRestart, and released in onDestroy.
     */
    public ApiClient api;

    public View loadingLayout;
    public View connectionErrorLayout;
    public CustomAlertDialog alertDialogBuilder;

    /**
     * Rebuilt on each successful initial load. Each entry is a JSON object tagged with a
     * HomeSectionAdapter type, in the order banner, top readers, categories, then one entry per
     * homepage section.
     */
    public JSONArray homeItems;
    /**
     * True only during the 2000 ms after a first back press; a second press in that window closes
     * the screen.
     */
    public boolean backPressedOnce = false;
    /**
     * Set when the cart activity returns RESULT_OK and cleared in onResume after switching to the
     * donation tab.
     */
    public boolean cartResultPending = false;

    public TextView toolbarTitle;
    public BottomNavigationView bottomNavigation;
    public Toolbar toolbar;

    public LibraryFragment libraryFragment;
    public NewsFragment newsFragment;
    public AccountFragment accountFragment;
    public BookShelfFragment shelfFragment;
    public DonationFragment donationFragment;
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    /**
     * The fragment now visible; every tab switch hides it before showing the new one, so it must
     * be set before the navigation listener can run.
     */
    public Fragment currentFragment;

    /**
     * Whole response bodies, kept so setupFragments can pass them to the fragments as JSON text.
     */
    public JSONObject newsJson;
    public JSONObject profileJson;

    public MenuItem cartMenuItem;
    public TextView cartBadge;
    public View cartActionView;

    public MenuItem notificationMenuItem;
    public TextView notificationBadge;
    public View notificationActionView;

    /**
     * Shared by the cart and notification action views, because a menu item with a custom action
     * view gets clicks on that view, not on the item; this listener forwards them to
     * onOptionsItemSelected.
     */
    public View.OnClickListener badgeClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The client must exist before bindViews, which reads api.donationEnabled.
        api = ApiClient.getInstance(context);
        bindViews();

        // The built-in title is blanked because the toolbarTitle TextView shows the tab name
        // instead.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        // All three receivers are registered before any request starts and are unregistered in
        // onDestroy. Senders must use these exact action strings.
        LocalBroadcastManager.getInstance(context).registerReceiver(cartReceiver, new IntentFilter("BROADCAST_CART"));
        LocalBroadcastManager.getInstance(context).registerReceiver(logoutReceiver, new IntentFilter("BROADCAST_LOGOUT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(notificationReceiver, new IntentFilter("BROADCAST_NOTIFICATION"));

        // Starts the load chain; registerFirebaseToken runs in parallel and does not wait for it.
        loadInitialData();
        registerFirebaseToken();
    }

    public final void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        bottomNavigation = findViewById(R.id.bottomNavigationView);

        // Layout references for state management
        loadingLayout = findViewById(R.id.loadingLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);

        // A single dialog is reused for every server message; only its OK button is shown, and it
        // just dismisses.
        alertDialogBuilder = new CustomAlertDialog(context);
        alertDialogBuilder.cancelButton.setVisibility(View.GONE);
        alertDialogBuilder.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.dialog.dismiss();
            }
        });

        // Hides the donation tab when donations are off; setupFragments checks the same flag
        // again.
        if (!api.donationEnabled) {
            bottomNavigation.getMenu().findItem(R.id.navigation_donation).setVisible(false);
        }
    }

    public final void loadInitialData() {
        // Showing the loading view only when it is hidden also hides the error view, so a retry
        // from the error view brings the spinner back.
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }
        // The code checked below is a field in the JSON body, not the HTTP status.
        api.get("https://books.example/api/wl/initialData", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    int code = data.getInt("code");
                    if (code == 200) {
                        // A fresh array on each 200, so a retry does not add the sections twice.
                        homeItems = new JSONArray();
                        if (data.has("banner")) {
                            JSONObject banner = data.getJSONObject("banner");
                            addBanner(banner);
                        }
                        if (data.has("top_reader")) {
                            JSONObject topReader = data.getJSONObject("top_reader");
                            addTopReader(topReader);
                        }
                        if (data.has("menu")) {
                            JSONObject menu = data.getJSONObject("menu");
                            addMenu(menu);
                        }
                        if (data.has("homepage")) {
                            JSONObject homepage = data.getJSONObject("homepage");
                            addHomepage(homepage);
                        }
                        if (data.has("recommended")) {
                            JSONObject recommended = data.getJSONObject("recommended");
                        }
                        // The loading view stays visible while the chain moves on to news.
                        loadNews();
                    } else if (code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(view -> loadInitialData());
                    } else {
                        alertDialogBuilder.setTitle(getString(R.string.attention));
                        alertDialogBuilder.setMessage(data.getString("msg"));
                        alertDialogBuilder.create().show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                api.showError();
                loadingLayout.setVisibility(View.GONE);
                connectionErrorLayout.setVisibility(View.VISIBLE);
                Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(view -> loadInitialData());
            }
        }, null);
    }

    public final void loadNews() {
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // Asks for the first page with up to 100 news items.
        bodyBuilder.add("page", "1");
        bodyBuilder.add("limit", "100");
        FormBody body = bodyBuilder.build();

        api.post("https://books.example/api/wl/news", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        // The whole response is stored, and the news fragment receives all of it.
                        newsJson = response;
                        loadProfile();
                    } else if (code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(view -> loadNews());
                    } else {
                        alertDialogBuilder.setTitle(getString(R.string.attention));
                        alertDialogBuilder.setMessage(response.getString("msg"));
                        alertDialogBuilder.create().show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                api.showError();
                loadingLayout.setVisibility(View.GONE);
                connectionErrorLayout.setVisibility(View.VISIBLE);
                Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(view -> loadNews());
            }
        }, null);
    }

    public final void loadProfile() {
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }
        api.get("https://books.example/api/wl/userProfile", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    int code = data.getInt("code");
                    if (code == 200) {
                        profileJson = data;
                        // Fragments are built only here, once home items, news and profile have
                        // all loaded.
                        setupFragments();
                    } else if (code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(view -> loadProfile());
                    } else {
                        alertDialogBuilder.setTitle(getString(R.string.attention));
                        alertDialogBuilder.setMessage(data.getString("msg"));
                        alertDialogBuilder.create().show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                api.showError();
                loadingLayout.setVisibility(View.GONE);
                connectionErrorLayout.setVisibility(View.VISIBLE);
                Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(view -> loadProfile());
            }
        }, null);
    }

    public final void setupFragments() {
        try {
            // Hides the loading view, which stayed up through the whole chain.
            loadingLayout.setVisibility(View.GONE);
            fragmentManager = getSupportFragmentManager();

            Bundle homeBundle = new Bundle();
            // Each fragment gets its JSON as text under the key "data".
            homeBundle.putString("data", homeItems.toString());

            Bundle newsBundle = new Bundle();
            newsBundle.putString("data", newsJson.toString());

            Bundle profileBundle = new Bundle();
            profileBundle.putString("data", profileJson.toString());

            libraryFragment = new LibraryFragment();
            libraryFragment.setArguments(homeBundle);

            newsFragment = new NewsFragment();
            newsFragment.setArguments(newsBundle);

            accountFragment = new AccountFragment();
            accountFragment.setArguments(profileBundle);

            shelfFragment = new BookShelfFragment();
            donationFragment = new DonationFragment();

            fragmentTransaction = fragmentManager.beginTransaction();
            // All five fragments share one container and are added in one transaction. Hiding all
            // but the library means the first commit shows only the library, and later switches
            // keep each fragment alive instead of recreating it.
            fragmentTransaction.add(R.id.frameLayout, libraryFragment);
            fragmentTransaction.add(R.id.frameLayout, newsFragment);
            fragmentTransaction.add(R.id.frameLayout, accountFragment);
            fragmentTransaction.add(R.id.frameLayout, shelfFragment);
            fragmentTransaction.add(R.id.frameLayout, donationFragment);

            fragmentTransaction.hide(newsFragment);
            fragmentTransaction.hide(accountFragment);
            fragmentTransaction.hide(shelfFragment);
            fragmentTransaction.hide(donationFragment);

            fragmentTransaction.commit();

            currentFragment = libraryFragment;

            // Checks the donation flag again before the listener is attached, skipping the hide if
            // the menu has no donation item.
            if (!api.donationEnabled) {
                MenuItem donationItem = bottomNavigation.getMenu().findItem(R.id.navigation_donation);
                if (donationItem != null) {
                    donationItem.setVisible(false);
                }
            }

            // Each tab hides currentFragment, shows its own fragment, commits, sets the toolbar
            // title and updates currentFragment. For example, going from news to shelf hides news
            // and shows shelf. Reselecting the same tab hides and shows that fragment in one
            // transaction, so it stays visible.
            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    switch (item.getItemId()) {
                        case R.id.navigation_library:
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(libraryFragment);
                            fragmentTransaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_library));
                            currentFragment = libraryFragment;
                            break;
                        case R.id.navigation_news:
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(newsFragment);
                            fragmentTransaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_news));
                            currentFragment = newsFragment;
                            break;
                        case R.id.navigation_account:
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(accountFragment);
                            toolbarTitle.setText(getString(R.string.navigation_account));
                            fragmentTransaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_account));
                            currentFragment = accountFragment;
                            break;
                        case R.id.navigation_shelf:
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(shelfFragment);
                            fragmentTransaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_shelf));
                            currentFragment = shelfFragment;
                            break;
                        case R.id.navigation_donation:
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(donationFragment);
                            toolbarTitle.setText(getString(R.string.navigation_donation));
                            fragmentTransaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_donation));
                            currentFragment = donationFragment;
                            break;
                    }
                    return true;
                }
            });
            // Runs after the fragments are set up, so the cart badge count is first loaded once
            // the screen is ready.
            loadCartCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the banner block only when its total is above 0. The type tag is written into the
     * passed object itself.
     */
    public final void addBanner(JSONObject banner) throws JSONException {
        int total = banner.getInt("total");
        if (total > 0) {
            banner.put("type", HomeSectionAdapter.TYPE_BANNER);
            homeItems.put(banner);
        }
    }

    /**
     * Same rule as the banner: adds the block only when total is above 0, tagged for the
     * top-readers row.
     */
    public final void addTopReader(JSONObject topReader) throws JSONException {
        int total = topReader.getInt("total");
        if (total > 0) {
            topReader.put("type", HomeSectionAdapter.TYPE_TOP_READERS);
            homeItems.put(topReader);
        }
    }

    /**
     * Uses only the first entry of data_departemen. If that array is empty, getJSONObject(0)
     * throws, and the caller's catch skips the homepage sections and loadNews.
     */
    public final void addMenu(JSONObject menu) throws JSONException {
        JSONArray departemen = menu.getJSONArray("data_departemen");
        JSONObject department = departemen.getJSONObject(0);
        JSONArray categories = department.getJSONArray("data_kategori");
        JSONObject data = new JSONObject();
        data.put("type", HomeSectionAdapter.TYPE_CATEGORIES);
        JSONArray arrCategories = new JSONArray();
        // Six picks are drawn at random with repetition from the categories. With 3 categories,
        // six picks of indexes 0 to 2 must repeat some entries. With no categories, the block is
        // not added.
        if (categories.length() > 0) {
            for (int i = 0; i < 6; i++) {
                int randomIndex = new Random().nextInt(categories.length());
                JSONObject category = categories.getJSONObject(randomIndex);
                arrCategories.put(category);
            }
            data.put("data", arrCategories);
            homeItems.put(data);
        }
    }

    /**
     * Each element of the homepage data array becomes its own section entry, tagged and added in
     * array order; a total of 0 adds nothing.
     */
    public final void addHomepage(JSONObject homepage) throws JSONException {
        int total = homepage.getInt("total");
        if (total > 0) {
            JSONArray data = homepage.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                obj.put("type", HomeSectionAdapter.TYPE_SECTION);
                homeItems.put(obj);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast, and a press at 1.5 s closes the screen. At 2 s
        // the flag resets, so a press at 2.5 s shows the toast again.
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, getString(R.string.warning_close), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1003 is the request code used when opening the cart. The tab switch waits for onResume,
        // which runs after this callback.
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            cartResultPending = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu and wires both badge action views to the shared click
        // listener.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        badgeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This works only if each action view's root has the same id as its menu item.
                if (v.getId() == R.id.navigation_cart) {
                    onOptionsItemSelected(cartMenuItem);
                } else if (v.getId() == R.id.navigation_notification) {
                    onOptionsItemSelected(notificationMenuItem);
                }
            }
        };

        // Both items are null-checked before their action views are used. The cart badge starts
        // hidden until loadCartCount fills it.
        cartMenuItem = menu.findItem(R.id.navigation_cart);
        if (cartMenuItem != null) {
            cartActionView = cartMenuItem.getActionView();
            cartBadge = cartActionView.findViewById(R.id.cart_badge);
            cartBadge.setVisibility(View.GONE);
            cartActionView.setOnClickListener(badgeClickListener);
            // The cart is hidden together with the donation tab.
            if (!api.donationEnabled) {
                cartMenuItem.setVisible(false);
            }
        }

        notificationMenuItem = menu.findItem(R.id.navigation_notification);
        if (notificationMenuItem != null) {
            notificationActionView = notificationMenuItem.getActionView();
            notificationBadge = notificationActionView.findViewById(R.id.notification_badge);
            notificationActionView.setOnClickListener(badgeClickListener);
            notificationBadge.setVisibility(View.GONE);
            // Sets the first notification badge from the notifications the client already holds.
            updateNotificationBadge();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones with no case here.
        switch (item.getItemId()) {
            case R.id.navigation_cart:
                Intent cart = new Intent(context, DonationCart.class);
                // The result comes back to onActivityResult under 1003.
                startActivityForResult(cart, 1003);
                break;
            case R.id.navigation_search:
                Intent search = new Intent(context, Search.class);
                startActivity(search);
                break;
            case R.id.navigation_notification:
                Intent notification = new Intent(context, NotificationList.class);
                startActivity(notification);
                break;
        }
        return true;
    }

    /**
     * Counts the notifications held by the API client. Example: 3 entries show "3"; 0, or a
     * JSONException that keeps c at 0, hides the badge.
     */
    public final void updateNotificationBadge() {
        int c = 0;
        try {
            c = api.getNotifications().length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (c > 0) {
            notificationBadge.setText(String.valueOf(c));
            notificationBadge.setVisibility(View.VISIBLE);
        } else {
            notificationBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the session and opens SignIn as a new task. FLAG_ACTIVITY_CLEAR_TASK removes this
     * screen and the rest of the back stack, and finish ends this screen as well.
     */
    public void logout() {
        api.clearSession();
        Intent intent = new Intent(context, SignIn.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Reloads the cart count whenever a BROADCAST_CART is sent.
     */
    public BroadcastReceiver cartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCartCount();
        }
    };

    /**
     * On BROADCAST_LOGOUT, shows the session-expired toast and then logs out.
     */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getString(R.string.session_expired), Toast.LENGTH_SHORT).show();
            logout();
        }
    };

    /**
     * Recounts the notification badge on BROADCAST_NOTIFICATION.
     */
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationBadge();
        }
    };

    public final void registerFirebaseToken() {
        // The listener is bound to this activity, so the Tasks API drops it when the activity
        // stops. On success the token is posted to the server and the reply is ignored; only a
        // failure is shown to the user.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                if (instanceIdResult != null) {
                    String mToken = instanceIdResult.getToken();
                    if (mToken != null) {
                        FormBody.Builder bodyBuilder = new FormBody.Builder();
                        bodyBuilder.add("token", mToken);
                        FormBody body = bodyBuilder.build();
                        api.post("https://books.example/api/wl/updateFirebaseToken", body, new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject data) {
                            }

                            @Override
                            public void onFailure(JSONObject error) {
                                api.showError();
                            }
                        }, null);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the API client first, then unregisters the same three receivers registered in
        // onCreate.
        api.release(); //release resource
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cartReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Reports the pause to MyApplication; onResume makes the matching activityResumed call.
        MyApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Fetches the client again, because onDestroy of another instance may have released a
        // shared one.
        api = ApiClient.getInstance(context);
        super.onResume();
        MyApplication.activityResumed();
        // setSelectedItemId fires the navigation listener, so the donation fragment is shown and
        // the title set just as if the tab were tapped.
        if (cartResultPending == true) {
            bottomNavigation.setSelectedItemId(R.id.navigation_donation);
            cartResultPending = false;
        }
    }

    @Override
    public void onRestart() {
        // Fetches the client again before the restart.
        api = ApiClient.getInstance(context);
        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Does nothing extra; the result goes straight to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for page 1 with up to 100 cart entries. When total is above 0, the badge shows the
     * number of entries in the data array, not the total field itself.
     */
    public final void loadCartCount() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("page", "1");
        bodyBuilder.add("limit", "100");
        FormBody body = bodyBuilder.build();
        api.post("https://books.example/api/wl/listTroli", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        int total = response.getInt("total");
                        if (total > 0) {
                            JSONArray listDonation = response.getJSONArray("data");
                            cartBadge.setText(String.valueOf(listDonation.length()));
                            cartBadge.setVisibility(View.VISIBLE);
                        } else {
                            cartBadge.setVisibility(View.GONE);
                        }
                    } else {
                        // Any code other than 200 shows a network toast and leaves the badge as it
                        // was.
                        Toast.makeText(context, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                api.showError();
            }
        }, null);
    }
}
