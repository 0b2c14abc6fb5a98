/*
 * Shows one catalog item's details and lets the user borrow it, read it, share a link to it or
 * mark it as a favorite. onCreate takes the item id from a deep-link query parameter or an intent
 * extra and wires the views. loadDetail then posts that id, and DetailCallback fills the cover,
 * text, related list and donor list from the reply before attaching the borrow and read listeners.
 * Each action posts the id through ApiClient and handles the reply in callbacks that share the
 * activity's fields: code 200 means success, 401 in borrow, share and load swaps in a retry
 * overlay, and other codes show a warning dialog. Reading passes through an optional donor picker
 * and a profile check before the Reader screen opens with the server's reply.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;

import app.ProfileCompletionDialog;
import app.ui.ContentAdapter;
import app.ui.DonorListAdapter;
import app.ui.SpacingDecoration;
import app.dialog.CustomAlertDialog;
import app.dialog.GridSelectDialog;
import app.dialog.LoadingDialog;
import app.util.ApiClient;
import app.util.RoundedCornersTransform;
import okhttp3.FormBody;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentDetail extends AppCompatActivity {

    /**
     * Container that the full-screen loading and error overlays are added to and removed from.
     * Both overlays are single instances, and an Android view can have only one parent, so each
     * must be removed before it is added again.
     */
    public CoordinatorLayout rootLayout;
    public Toolbar toolbar;
    public CollapsingToolbarLayout collapsingLayout;
    /**
     * Inflated once in initViews with no parent and reused by every request. loadingView covers
     * the screen while a load, borrow or read request runs, and errorView carries the retry button
     * shown for 401 replies.
     */
    public View loadingView, errorView;
    public MenuItem favoritedMenu;
    /**
     * Points at this activity from construction on. It serves as the Context for the API client,
     * dialogs, adapters and local broadcasts.
     */
    public Context context = this;
    public ApiClient apiClient;
    /**
     * Shared warning dialog with its cancel button hidden and an OK button that only dismisses it.
     * share and DetailCallback reuse it, resetting the title and message before each show.
     */
    public CustomAlertDialog messageDialog;

    //detail
    public String contentId;
    public Button borrowButton, readButton;
    public TextView titleView, authorView, publisherView, yearView, stockView;
    public ExpandableTextView synopsisView;
    public ImageView coverView;
    /**
     * Mirrors the server's favorite field once bindDetail has run, and toggleFavorite flips it.
     * onCreateOptionsMenu reads it to pick the red or white heart.
     */
    public boolean isFavorite = false;

    //list related
    public RecyclerView relatedList;
    public ImageButton moreButton;
    public TextView sectionTitle;
    /**
     * One MATCH_PARENT params object is given to both overlays so each fills the root container.
     */
    public CoordinatorLayout.LayoutParams layoutParams;

    //donors list
    public ArrayList<HashMap<String, String>> donorList = new ArrayList<>();
    /**
     * Built only when the detail reply lists more than one donor and left null otherwise. The read
     * button checks hasDonors before it hands this adapter to the picker.
     */
    public DonorListAdapter donorAdapter;
    public boolean hasDonors = false;
    /**
     * Created at the end of onCreate. share is its only user and can only be reached from the
     * menu, which runs after onCreate has returned.
     */
    public LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail);
        apiClient = ApiClient.getInstance(context);

        // A deep link carries the id as the query parameter id; otherwise the launching intent
        // supplies it as the string extra id. Every request below sends this contentId as
        // id_konten.
        Uri data = getIntent().getData();
        if(data!=null) contentId = data.getQueryParameter("id");
        else contentId = getIntent().getStringExtra("id");

        // initViews must run before loadDetail, because loadDetail adds loadingView to rootLayout
        // and initViews is what sets both.
        initViews();
        loadDetail();
        progressDialog = new LoadingDialog(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_content_detail, menu);
        favoritedMenu = menu.findItem(R.id.nav_favorite);
        // Skips the icon when the menu resource has no favorite item. Because the icon follows
        // isFavorite, calling invalidateOptionsMenu after the flag changes rebuilds the menu with
        // the matching heart.
        if(favoritedMenu != null) {
            if (isFavorite) favoritedMenu.setIcon(R.drawable.ic_favorite_red);
            else favoritedMenu.setIcon(R.drawable.ic_favorite_white);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if(id == android.R.id.home) finish();
        else if(item.getItemId() == R.id.nav_share) share();
        else if(item.getItemId() == R.id.nav_favorite) toggleFavorite();
        // Every item is reported as consumed, including ones none of the branches handle.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public final void initViews(){
        titleView = findViewById(R.id.bookTitle);
        coverView = findViewById(R.id.bookCover);
        authorView = findViewById(R.id.bookAuthor);
        publisherView = findViewById(R.id.publisher);
        yearView = findViewById(R.id.year);
        stockView = findViewById(R.id.bookStock);
        readButton = findViewById(R.id.btnRead);
        borrowButton = findViewById(R.id.btnBorrow);
        synopsisView = findViewById(R.id.expandableText);

        //set up toolbar
        toolbar = findViewById(R.id.toolbar);
        // The toolbar must be installed as the action bar before getSupportActionBar can return it
        // for the calls below.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rootLayout = findViewById(R.id.container);
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);
        messageDialog = new CustomAlertDialog(context);
        messageDialog.cancelButton.setVisibility(View.GONE);
        messageDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dialog.dismiss();
            }
        });

        layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(layoutParams);
        errorView.setLayoutParams(layoutParams);

        //setup related books
        sectionTitle = findViewById(R.id.sectionName);
        moreButton = findViewById(R.id.btnMore);
        // The related section has no "more" link on this screen, so its button is hidden and its
        // header is set to the related books label.
        moreButton.setVisibility(View.GONE);
        sectionTitle.setText(getString(R.string.related_books));
        relatedList = findViewById(R.id.recyclerView);

        //title colors of collapsing toolbar
        collapsingLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.colorCloud));
        // The expanded title is transparent, so the title set in bindDetail only shows once the
        // toolbar collapses.
        collapsingLayout.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Posts id_konten to the borrow endpoint while the loading overlay is shown. Both callbacks
     * remove the overlay first, before they look at the reply.
     */
    public final void borrowBook(){
        rootLayout.addView(loadingView);
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_konten", contentId);
        FormBody postData = formBody.build();
        apiClient.post("https://books.example/api/wl/requestPinjam", postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final JSONObject jsonObject){
                rootLayout.removeView(loadingView);
                try{
                    int responseCode = jsonObject.getInt("code");
                    if(responseCode == 200){
                        //refresh shelf list
                        Intent intent = new Intent("BROADCAST_SHELF");
                        // Notifies local receivers registered for BROADCAST_SHELF that the shelf
                        // has changed.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        // Adds the id under id_content to the reply, then passes the whole object
                        // to storeContent.
                        jsonObject.put("id_content", contentId);
                        apiClient.storeContent(jsonObject);

                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, R.layout.success_dialog,
                                getString(R.string.successfully_borrow));
                        // Closing the success dialog also finishes this screen.
                        customAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        customAlertDialog.create().show();
                    }
                    else if(responseCode == 401){
                        //tampilkan peringatan koneksi bermasalah
                        rootLayout.addView(errorView);
                        // Retry removes the overlay and calls borrowBook again, which shows the
                        // loading overlay and resends the same id.
                        Button btnRetry = errorView.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                rootLayout.removeView(errorView);
                                borrowBook();
                            }
                        });
                    }
                    else{
                        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                        customAlertDialog.setTitle(getString(R.string.attention));
                        // Any other code shows the server's msg text. A reply without msg throws
                        // JSONException, which is only printed.
                        customAlertDialog.setMessage(jsonObject.getString("msg"));
                        customAlertDialog.cancelButton.setVisibility(View.GONE);
                        customAlertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                customAlertDialog.dialog.dismiss();
                            }
                        });
                        customAlertDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(final JSONObject jsonObject){
                rootLayout.removeView(loadingView);
                apiClient.showError();
            }
        }, null);

    }

    /**
     * Sends the read request straight away when the profile is verified or no profile check is
     * needed. Otherwise it asks the server about the profile, and on code 200 opens
     * ProfileCompletionDialog with key as field and the data object as a JSON string; the read is
     * not requested on that path. data is the content JSON from the detail load, passed through to
     * requestRead.
     */
    public final void checkProfileThenRead(final String data){
        if(!apiClient.isProfileVerified()){
            final ProfileCompletionDialog dialog = new ProfileCompletionDialog();
            if(apiClient.needsProfileCheck()){
                apiClient.get("https://books.example/api/wl/checkProfile", new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        readButton.setEnabled(true); //activate button
                        try {
                            // Codes other than 200 only leave the button enabled again; no dialog
                            // or read follows.
                            if (jsonObject.getInt("code") == 200) {
                                Bundle bundle = new Bundle();
                                bundle.putString("field", jsonObject.getString("key"));
                                bundle.putString("data", jsonObject.getJSONObject("data").toString());
                                dialog.setArguments(bundle);
                                dialog.show(getSupportFragmentManager(), dialog.getTag());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        readButton.setEnabled(true);
                        apiClient.showError();
                    }
                }, null);
            }
            else requestRead(data);
        }
        else requestRead(data);
    }

    /**
     * Fills the header from the detail data object. Each getString throws JSONException on a
     * missing key, and that exception propagates to DetailCallback, so fields after the missing
     * one are not bound.
     */
    public final void bindDetail(JSONObject content) throws JSONException {
        titleView.setText(content.getString("judul"));
        authorView.setText(content.getString("penulis"));
        publisherView.setText(content.getString("penerbit"));
        yearView.setText(content.getString("tahun_terbit"));
        // For stok 3 and qty 5, the label reads the available string followed by 3 / 5.
        stockView.setText(getString(R.string.available) + " " + content.getString("stok") + " / " +
                content.getString("qty"));
        // sinopsis holds HTML, so its tags are rendered as styled text rather than shown
        // literally.
        synopsisView.setText(Html.fromHtml(content.getString("sinopsis")));
        // Picasso loads cover_file asynchronously, scales it to fill coverView and crops it to the
        // centre before the rounded-corner transform runs.
        RequestCreator requestCreator = Picasso.get().load(content.getString("cover_file"));
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.transform(new RoundedCornersTransform(22, 0));
        requestCreator.into(coverView);

        //mengatur judul di collapsing toolbar
        collapsingLayout.setTitle(content.getString("judul"));
        // ResourcesCompat.getFont loads the font synchronously before it is applied to the
        // collapsed title.
        Typeface font = ResourcesCompat.getFont(context, R.font.font_regular);
        collapsingLayout.setCollapsedTitleTypeface(font);

        // Only the string 1 marks a favorite; 0 or any other value leaves the flag false.
        // invalidateOptionsMenu then makes onCreateOptionsMenu pick the matching icon.
        isFavorite = content.getString("favorite").equals("1");
        invalidateOptionsMenu(); //update menu drawable
    }

    /**
     * Shows the loading overlay and posts id_konten to the detail endpoint. DetailCallback handles
     * the reply and removes the overlay. The retry button for a 401 reply calls this method again.
     */
    public final void loadDetail(){
        rootLayout.addView(loadingView);
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_konten", contentId);

        FormBody postData = formBody.build();
        apiClient.post("https://books.example/api/wl/detailKonten", postData, new DetailCallback(this), null);
    }

    /**
     * Copies the related array into a new list of string maps through fillList. It then shows that
     * list in a horizontal RecyclerView with its own ContentAdapter, which replaces any earlier
     * adapter.
     */
    public final void bindRelated(JSONArray related) throws JSONException {
        ArrayList<HashMap<String, String>> array = new ArrayList<>();
        ContentAdapter contentAdapter;
        apiClient.fillList(array, related);

        contentAdapter = new ContentAdapter(array, context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        relatedList.setLayoutManager(layoutManager);
        relatedList.setAdapter(contentAdapter);
        relatedList.addItemDecoration(new SpacingDecoration(16));
    }

    /**
     * Posts id_konten to the read endpoint behind the loading overlay. On code 200 it passes the
     * full reply as result and the content JSON as data to Reader, then finishes this screen
     * without removing the overlay. Any other code, 401 included, removes the overlay and shows
     * the server's msg.
     */
    public final void requestRead(final String data){
        rootLayout.addView(loadingView);
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_konten", contentId);

        FormBody postData = formBody.build();
        apiClient.post("https://books.example/api/wl/requestBaca", postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                readButton.setEnabled(true); //activate button
                try {
                    if (jsonObject.getInt("code") == 200) {
                        Intent intent = new Intent(context, Reader.class);
                        intent.putExtra("result", jsonObject.toString());
                        intent.putExtra("data", data);
                        startActivity(intent);
                        finish();
                    }
                    else{
                        rootLayout.removeView(loadingView);
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                        customAlertDialog.setTitle(getString(R.string.attention));
                        customAlertDialog.setMessage(jsonObject.getString("msg"));
                        customAlertDialog.cancelButton.setVisibility(View.GONE);
                        customAlertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                customAlertDialog.dialog.dismiss();
                            }
                        });
                        customAlertDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                readButton.setEnabled(true);
                rootLayout.removeView(loadingView);
                apiClient.showError();
            }
        }, null);
    }

    /**
     * Asks the server for a share token, sending params as id_konten=<id>; for content 42 that is
     * id_konten=42. The progress dialog is shown meanwhile and passed to post as its last
     * argument; neither callback dismisses it.
     */
    public final void share(){
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("params", "id_konten=" + contentId);
        FormBody postData = formBody.build();
        AlertDialog dialog = progressDialog.create();
        dialog.show();
        apiClient.post("https://books.example/api/wl/createLink", postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try{
                    int responseCode = jsonObject.getInt("code");
                    if(responseCode == 200){
                        //open chooser share message
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        // The subject uses whatever titleView currently shows, so it carries the
                        // title only after bindDetail has run. The text is the landing-page
                        // address with the returned token appended as t.
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Baca \""+titleView.getText().toString()+"\" secara gratis " +
                                "melalui aplikasi \""+getResources().getString(R.string.app_name)+"\"");
                        intent.putExtra(Intent.EXTRA_TEXT, "https://books.example/landing-page.php?t="+
                                jsonObject.getString("token"));
                        // createChooser makes the system ask which app to share with on every
                        // share.
                        startActivity(Intent.createChooser(intent, getString(R.string.shared_using)));
                    }
                    else if(responseCode == 401){
                        //tampilkan peringatan koneksi bermasalah
                        rootLayout.addView(errorView);
                        Button btnRetry = errorView.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                rootLayout.removeView(errorView);
                                // Retry runs share again, which shows a new progress dialog and
                                // requests a new token.
                                share();
                            }
                        });
                    }
                    else {
                        messageDialog.setTitle(getString(R.string.attention));
                        messageDialog.setMessage(jsonObject.getString("msg"));
                        messageDialog.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                apiClient.showError();
            }
        }, dialog);
    }

    public final void toggleFavorite(){
        // The flag flips locally before the request is sent, and back when the request fails. The
        // request carries only the content id, not the new state. The icon is redrawn only when
        // the server replies through onSuccess.
        if(isFavorite) isFavorite = false;
        else isFavorite = true;
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_konten", contentId);

        FormBody postData = formBody.build();
        apiClient.post("https://books.example/api/wl/submitFavorite", postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final JSONObject jsonObject){
                // Rebuilding the menu makes onCreateOptionsMenu read the flag that was already
                // flipped.
                invalidateOptionsMenu();
            }
            @Override
            public void onFailure(final JSONObject jsonObject){
                isFavorite = !isFavorite;
                apiClient.showError();
            }
        }, null);
    }

    /**
     * Handles the detail reply for loadDetail. It is a static nested class that reaches the
     * activity only through outer, and the listeners it creates reach the activity through their
     * callback's outer field.
     */
    static class DetailCallback implements ApiClient.ApiCallback{

        private final ContentDetail outer;

        DetailCallback(ContentDetail activity){
            outer = activity;
        }

        @Override
        public void onSuccess(final JSONObject jsonObject) {
            try{
                int responseCode = jsonObject.getInt("code");
                if(responseCode == 200) {
                    JSONObject content = jsonObject.getJSONObject("data");
                    JSONArray related = jsonObject.getJSONArray("related_book");
                    JSONArray donors = jsonObject.getJSONArray("donatur");
                    // The donor picker is used only when there is more than one donor. With one
                    // donor or none, hasDonors stays false and reading skips the picker. fillList
                    // fills the shared donorList, which the new adapter then wraps.
                    if (donors.length() > 1) {
                        outer.hasDonors = true;
                        outer.apiClient.fillList(outer.donorList, donors);
                        outer.donorAdapter = new DonorListAdapter(outer.donorList, outer.context);
                    }
                    // The views are filled while the overlay still covers them, and the overlay is
                    // removed only after both binds succeed.
                    outer.bindDetail(content);
                    outer.bindRelated(related);
                    outer.rootLayout.removeView(outer.loadingView);
                    // The content object is turned into a string once here. ReadClickListener
                    // carries it to checkProfileThenRead and on to Reader.
                    final String data = content.toString();

                    // Borrow and read get their listeners only at this point, so taps made before
                    // the detail arrives do nothing.
                    outer.borrowButton.setOnClickListener(new BorrowClickListener(this));

                    outer.readButton.setOnClickListener(new ReadClickListener(this, data));
                }
                else{
                    // Any code other than 200 removes the overlay first. A 401 then shows the
                    // retry overlay, and other codes show a fixed error string rather than the
                    // server's msg.
                    outer.rootLayout.removeView(outer.loadingView);
                    if(responseCode == 401){
                        //tampilkan peringatan koneksi bermasalah
                        outer.rootLayout.addView(outer.errorView);
                        Button btnRetry = outer.errorView.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new RetryLoadListener(this));
                    }
                    else{
                        //errors
                        outer.messageDialog.setTitle(outer.getString(R.string.attention));
                        outer.messageDialog.setMessage(outer.getString(R.string.error_section_detail));
                        outer.messageDialog.create().show();
                    }
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(final JSONObject jsonObject){
            outer.rootLayout.removeView(outer.loadingView);
            outer.apiClient.showError();
        }

        /**
         * Forwards a borrow tap to the activity through the callback it was built with.
         */
        static class BorrowClickListener implements View.OnClickListener {

            private final DetailCallback callback;

            BorrowClickListener(DetailCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(View view){
                callback.outer.borrowBook();
            }
        }

        /**
         * Holds the serialized content so that each tap can start the read flow. The flow goes
         * through the donor picker when hasDonors is set and straight to checkProfileThenRead
         * otherwise.
         */
        static class ReadClickListener implements View.OnClickListener {

            private final DetailCallback callback;
            private final String data;

            ReadClickListener(DetailCallback callback, String data) {
                this.callback = callback;
                this.data = data;
            }

            @Override
            public void onClick(View view){
                // Disabled here to block repeat taps while a request is in flight. It is
                // re-enabled when requestRead or checkProfile answers or fails, or the donor picker is cancelled.
                callback.outer.readButton.setEnabled(false);
                // The picker receives the donor adapter and contentId. Choosing a donor continues
                // through DonorSelectListener into the same profile check used when there are no
                // donors.
                if(callback.outer.hasDonors)
                    new GridSelectDialog(callback.outer.context, callback.outer.donorAdapter,
                            callback.outer.contentId, new DonorSelectListener(this)).setOnCancelListener(d -> callback.outer.readButton.setEnabled(true)).create().show();
                else callback.outer.checkProfileThenRead(data);
            }

            /**
             * Continues the read flow once a donor is chosen, using the content JSON stored in its
             * ReadClickListener.
             */
            class DonorSelectListener implements GridSelectDialog.OnSelectListener {

                private final ReadClickListener readClick;

                DonorSelectListener(ReadClickListener readClick) {
                    this.readClick = readClick;
                }

                @Override
                public void onSelect(String selectedValue){
                    readClick.callback.outer.checkProfileThenRead(readClick.data);
                }
            }
        }

        /**
         * Clears the error overlay and reloads the detail. The reload shows the loading overlay
         * again and builds a fresh DetailCallback.
         */
        static class RetryLoadListener implements View.OnClickListener {

            private final DetailCallback callback;

            RetryLoadListener(DetailCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(View view){
                callback.outer.rootLayout.removeView(callback.outer.errorView);
                callback.outer.loadDetail();
            }
        }
    }
}
