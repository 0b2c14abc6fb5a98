/*
 * Shows one donated item's details and lets the user add it to a cart. onCreate takes the id from
 * a link or an extra, initViews binds and reconfigures the shared detail layout, and loadDetail
 * then posts the id and fills the views from the reply's data object. Both network calls cover the
 * container with loadingView until their callback removes it. Pressing the relabelled read button
 * calls addToCart, which on success confirms with a dialog, broadcasts BROADCAST_CART inside the
 * app and closes the screen.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ApiClient;
import app.util.RoundedCornersTransform;
import app.dialog.CustomAlertDialog;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import okhttp3.FormBody;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDetailDonation extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners and callbacks below can pass it as a
     * Context.
     */
    public Context context = this;
    public ApiClient apiClient;
    public Toolbar toolbar;
    /**
     * loadingView and errorView are inflated in initViews and added to or removed from container
     * as full-size overlays; recommendedSection is hidden on this screen.
     */
    public View loadingView, errorView, recommendedSection;
    public TextView sectionNameView, titleView, authorView, publisherView, yearView, stockView;
    public CoordinatorLayout container;
    public CoordinatorLayout.LayoutParams layoutParams;
    /**
     * Single reusable dialog whose OK button only dismisses it; loadDetail sets its title and
     * message before showing it for unexpected reply codes.
     */
    public CustomAlertDialog dialog;
    public Button borrowButton, readButton;
    public ExpandableTextView descriptionView;
    /**
     * Never null after onCreate, but may be empty when no id was supplied.
     */
    public String bookId;
    public ImageView coverView;
    public ImageButton moreButton;
    public CollapsingToolbarLayout collapsingToolbar;

    /**
     * Posts the current bookId with a fixed quantity of 1; loadingView covers the screen until
     * either callback removes it.
     */
    public final void addToCart() {
        container.addView(loadingView);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id_konten", bookId);
        formBuilder.add("qty", "1");

        final FormBody formBody = formBuilder.build();

        apiClient.post("https://library.example/api/wl/setTroli2", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Removed before parsing, so the overlay is gone even when the reply lacks a field
                // and the JSONException is only logged.
                container.removeView(loadingView);
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        // A fresh dialog is built here instead of the shared one, because its OK
                        // button must also notify the cart and close the screen.
                        final CustomAlertDialog dialog = new CustomAlertDialog(context);
                        dialog.setTitle(getString(R.string.attention));
                        dialog.setMessage(getString(R.string.added_to_cart));
                        dialog.cancelButton.setVisibility(View.GONE);
                        dialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dialog.dismiss();
                                // LocalBroadcastManager delivers only to receivers registered in
                                // this app process; finish then returns the user to the previous
                                // screen.
                                Intent i = new Intent("BROADCAST_CART");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                finish();
                            }
                        });
                        dialog.create().show();
                    } else {
                        // Any code other than 200 shows the server's msg text and keeps the screen
                        // open.
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject result) {
                container.removeView(loadingView);
                apiClient.showError();
            }
        }, null);
    }

    public final void initViews() {
        titleView = findViewById(R.id.bookTitle);
        coverView = findViewById(R.id.bookCover);
        authorView = findViewById(R.id.bookAuthor);
        publisherView = findViewById(R.id.publisher);
        yearView = findViewById(R.id.year);
        stockView = findViewById(R.id.bookStock);
        readButton = findViewById(R.id.btnRead);
        borrowButton = findViewById(R.id.btnBorrow);
        descriptionView = findViewById(R.id.expandableText);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        container = findViewById(R.id.container);
        // Inflated without a parent; the MATCH_PARENT params set below make each one fill
        // container when it is added.
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);
        dialog = new CustomAlertDialog(context);
        dialog.cancelButton.setVisibility(View.GONE);
        dialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dialog.dismiss();
            }
        });
        layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(layoutParams);
        errorView.setLayoutParams(layoutParams);
        sectionNameView = findViewById(R.id.sectionName);
        moreButton = findViewById(R.id.btnMore);
        moreButton.setVisibility(View.GONE);
        sectionNameView.setText(getString(R.string.related_books));
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.colorCloud));
        // With a transparent expanded title, the toolbar title is visible only once the layout
        // collapses.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));
        recommendedSection = findViewById(R.id.recommendedSection);
        recommendedSection.setVisibility(View.GONE);
        borrowButton.setVisibility(View.GONE);
        // The read button is reused as the add-to-cart button on this screen
        readButton.setText(getString(R.string.button_add_to_cart));
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToCart();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail);
        apiClient = ApiClient.getInstance(context);
        final Uri uri = getIntent().getData();
        // A link's "id" query parameter wins over the "id" extra. A link without that parameter
        // sends an empty id, which the server answers as an unknown book.
        if (uri != null) {
            bookId = uri.getQueryParameter("id");
        } else {
            bookId = getIntent().getStringExtra("id");
        }
        // Keeps the form bodies from receiving null as the id value.
        if (bookId == null) {
            bookId = "";
        }
        initViews();
        loadDetail();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    /**
     * Every call adds loadingView to container, and the reply or the failure removes it, so
     * initViews must run first to create both views.
     */
    public final void loadDetail() {
        container.addView(loadingView);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id_konten", bookId);

        final FormBody formBody = formBuilder.build();

        apiClient.post("https://library.example/api/wl/detailKontenDonasi", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                container.removeView(loadingView);
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        JSONObject book = result.getJSONObject("data");
                        titleView.setText(book.getString("judul"));
                        authorView.setText(book.getString("penulis"));
                        publisherView.setText(book.getString("penerbit"));
                        yearView.setText(book.getString("tahun_terbit"));
                        // Groups digits in threes with the locale's separator, so a harga of
                        // 1500000 shows as Rp. 1,500,000 in an English locale.
                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                        stockView.setText("Rp. " + formatter.format(book.getInt("harga")));
                        // The sinopsis value is parsed as HTML, so its markup shows as styled
                        // text.
                        descriptionView.setText(Html.fromHtml(book.getString("sinopsis")));
                        // Picasso loads the cover asynchronously; fit waits for coverView's
                        // measured size and centerCrop fills it before the rounded-corner
                        // transform is applied.
                        RequestCreator requestCreator = Picasso.get().load(book.getString("cover_file"));
                        requestCreator.fit();
                        requestCreator.centerCrop();
                        requestCreator.transform(new RoundedCornersTransform(22, 0));
                        requestCreator.into(coverView);
                    } else {
                        container.removeView(loadingView);
                        // A 401 covers the content with errorView; its retry button removes that
                        // overlay and calls loadDetail again, which adds loadingView anew.
                        if (code == 401) {
                            container.addView(errorView);
                            Button btnRetry = errorView.findViewById(R.id.btnRetry);
                            btnRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    container.removeView(errorView);
                                    loadDetail();
                                }
                            });
                        } else {
                            // Other codes reuse the shared dialog from initViews, whose OK button
                            // just dismisses it.
                            dialog.setTitle(getString(R.string.attention));
                            dialog.setMessage(getString(R.string.error_section_detail));
                            dialog.create().show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject result) {
                // The overlay is removed before the error is shown, so a later retry can add it
                // again.
                container.removeView(loadingView);
                apiClient.showError();
            }
        }, null);
    }
}
