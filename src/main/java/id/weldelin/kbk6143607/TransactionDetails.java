/*
 * Shows one purchase order. onCreate reads the order id from the launching intent's data URI, and
 * loadDetail posts it to the detail endpoint and fills the header fields, the payment logo and,
 * for DONASI_BELI orders, the item list. The payment status in the response sets the button label,
 * and only for status 0 does setupPayButton attach a click that opens WebActivity on the payment
 * redirect page. provider and midtransResult are set by loadDetail and read later by that click,
 * so the click handler only exists after a successful load with status 0.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import com.squareup.picasso.RequestCreator;

import app.ui.CartAdapter;
import app.ui.SpaceItemDecoration;
import app.util.ApiClient;
import app.util.RoundedCornersTransform;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetails extends AppCompatActivity {

    /**
     * Refers to the activity itself and is used as the Context for the layout manager, the
     * adapter, the API client and intents.
     */
    private Context context = this;
    private Toolbar toolbar;
    private Button payButton;
    private TextView poNumber, date, method, subTotal, discount, fee, grandTotal;
    private CircleImageView paymentLogo;
    private RecyclerView recyclerView;
    private View loadingView, errorView;
    private ApiClient apiClient;
    private ArrayList<HashMap<String,String>> items = new ArrayList<>();
    private DetailAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Order id taken from the "id" query parameter of the intent URI and sent as id_po in every
     * detail request.
     */
    private String poId;
    /**
     * Filled from the payment object on each successful load. setupPayButton's click reads both,
     * so they are set before the button can be tapped.
     */
    private String provider;
    private String midtransResult;

    /**
     * Must run after setContentView, because every findViewById here looks in that layout. It also
     * installs the toolbar as the action bar with an empty title and an Up arrow.
     */
    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        poNumber = findViewById(R.id.po);
        date = findViewById(R.id.date);
        method = findViewById(R.id.method);
        subTotal = findViewById(R.id.subTotal);
        discount = findViewById(R.id.discount);
        fee = findViewById(R.id.fee);
        grandTotal = findViewById(R.id.grandTotal);
        paymentLogo = findViewById(R.id.paymentLogo);
        recyclerView = findViewById(R.id.recyclerView);
        payButton = findViewById(R.id.btnInstructions);

        loadingView = findViewById(R.id.loadingLayout);
        errorView = findViewById(R.id.connectionErrorLayout);

        //setup recycler view
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
    }


    /**
     * Posts id_po and page 1, then fills the screen from the response. A non-200 code shows the
     * error view, whose retry button calls this method again, and that re-shows the loading view.
     */
    private void loadDetail() {
        loadingView.setVisibility(View.VISIBLE);
        FormBody.Builder params = new FormBody.Builder();
        params.add("id_po", poId);
        params.add("page", "1");

        FormBody body = params.build();
        String url = "https://books.example/api/wl/listPODetail";
        apiClient.post(url, body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                loadingView.setVisibility(View.GONE);
                try {
                    if (json.getInt("code") == 200) {
                        // A show value of 0 or less leaves every field as it was in the layout.
                        if (json.getInt("show") > 0) {
                            // Groups thousands, so 1500000 becomes 1,500,000 with the default
                            // locale's separator. Amounts are read with getInt, so a fractional
                            // value in the JSON is truncated.
                            DecimalFormat formatter = new DecimalFormat("#,###,###");

                            String jenis = json.getString("jenis");
                            JSONObject p = json.getJSONObject("payment");
                            poNumber.setText(p.getString("nomor_po"));
                            subTotal.setText("Rp. " + formatter.format(p.getInt("total_harga")));
                            discount.setText("Rp. " + formatter.format(p.getInt("diskon_rupiah")));
                            grandTotal.setText("Rp. " + formatter.format(p.getInt("grand_total")));
                            fee.setText("Rp. " + formatter.format(p.getInt("fee")));
                            date.setText(p.getString("date"));

                            // Kept for the pay button click, which acts only when provider is
                            // MIDTRANS and then parses result_midtrans as a JSON string.
                            provider = p.getString("provider");
                            midtransResult = p.getString("result_midtrans");

                            method.setText(p.getString("name"));

                            // fit and centerCrop scale the logo to the CircleImageView's measured
                            // size. fit defers the load until the view has been laid out.
                            RequestCreator logoRequest = Picasso.get().load(p.getString("logo"));
                            logoRequest.fit();
                            logoRequest.centerCrop();
                            logoRequest.into(paymentLogo);

                            // Status 0 means the order can still be paid, so only it gets a click
                            // listener. Statuses 2 and 9 change only the label, and any other
                            // value keeps the layout's button text with no listener.
                            switch (p.getInt("status")) {
                                case 0:
                                    payButton.setText(getString(R.string.button_instruction));
                                    setupPayButton();
                                    break;
                                case 2:
                                    payButton.setText(getString(R.string.paid));
                                    break;
                                case 9:
                                    payButton.setText(getString(R.string.payment_expired));
                                    break;
                            }

                            //item detail
                            if (jenis.equals("DONASI_BELI")) {
                                JSONArray array = json.getJSONArray("data");
                                apiClient.fillList(items, array);

                                adapter = new DetailAdapter(items, context);
                                recyclerView.setAdapter(adapter);
                                recyclerView.addItemDecoration(new SpaceItemDecoration(2, 0));
                            }
                        }
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorView.setVisibility(View.GONE);
                                loadDetail();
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

    /**
     * Reuses CartAdapter's rows and view holder but makes them read-only by hiding the remove
     * button. items and context come from CartAdapter.
     */
    public static class DetailAdapter extends CartAdapter {
        public DetailAdapter(ArrayList<HashMap<String,String>> items, Context context) {
            super(items, context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            HashMap<String,String> itemData = items.get(position);
            DecimalFormat formatter = new DecimalFormat("#,###,###");

            CartViewHolder viewHolder = (CartAdapter.CartViewHolder) holder;
            viewHolder.removeButton.setVisibility(View.GONE);
            viewHolder.title.setText(itemData.get("judul"));
            viewHolder.author.setText(itemData.get("penulis"));
            viewHolder.publisher.setText(itemData.get("penerbit"));

            viewHolder.quantity.setText(context.getString(R.string.qty) + " : " + itemData.get("qty"));
            // harga_satuan must hold a whole-number string. A missing or non-numeric value makes
            // Integer.valueOf throw, and the bind fails.
            viewHolder.price.setText("Rp. " + formatter.format(Integer.valueOf(itemData.get("harga_satuan"))));

            RequestCreator coverRequest = Picasso.get().load(itemData.get("img_file"));
            coverRequest.fit();
            coverRequest.centerCrop();
            coverRequest.transform(new RoundedCornersTransform(22, 0));
            coverRequest.into(viewHolder.cover);
        }
    }

    /**
     * Sets a listener that, for MIDTRANS payments, reads redirect_url from the stored result JSON
     * and opens it in WebActivity under the "url" extra. A malformed JSON string is only logged.
     */
    private void setupPayButton() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (provider.equals("MIDTRANS")) {
                    try {
                        JSONObject midtrans = new JSONObject(midtransResult);
                        String redirectUrl = midtrans.getString("redirect_url");

                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("url", redirectUrl);
                        startActivity(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details);

        apiClient = ApiClient.getInstance(context);

        bindViews();

        // The activity expects to be started with a data URI. poId must be read before loadDetail
        // posts it.
        Uri data = getIntent().getData();
        poId = data.getQueryParameter("id");

        loadDetail();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every menu item but finishes only on the toolbar's Up button.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
