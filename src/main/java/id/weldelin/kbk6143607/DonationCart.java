/*
 * Shows the user's cart from the server, lets them apply a voucher code, and hands the order to
 * the payment screen. onCreate binds the views and then calls loadCart. Only a successful answer
 * with a positive total fills the list and wires the payment and redeem buttons. The fields total,
 * subTotal, discountAmount and voucherCode are shared state: loadCart, the voucher callback, the
 * repeat button and showTotals write them, and the payment click reads them when it builds the
 * order. The activity ends with RESULT_OK from the empty-cart button and RESULT_CANCELED from back
 * or home.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import androidx.appcompat.app.AlertDialog;

import app.ui.SpaceItemDecoration;
import app.ui.CartAdapter;
import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialog;
import app.util.ApiClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationCart extends AppCompatActivity {

    /**
     * Kept so anonymous listeners and callbacks can pass the activity as a Context without writing
     * DonationCart.this.
     */
    public Context context = this;

    public Toolbar toolbar;

    public RecyclerView recyclerView;
    public CartAdapter cartAdapter;
    /**
     * One map per cart row. The adapter displays this list, and the payment click reads id_konten,
     * qty and harga from each map.
     */
    public ArrayList<HashMap<String, String>> cartItems = new ArrayList<>();
    public LinearLayoutManager layoutManager;

    public ApiClient apiClient;

    public Button redeemButton, paymentButton;

    public TextView subTotalText, discountText, totalText;

    public View loadingView, connectionErrorView, emptyView;

    public NestedScrollView contentScrollView;

    public Button catalogButton;

    public EditText couponCodeInput;

    public LoadingDialog dialogBuilder;
    /**
     * Built once from dialogBuilder in initViews and reused for every voucher request.
     */
    public AlertDialog loadingDialog;

    /**
     * Money amounts: subTotal is before discount, discountAmount is what is taken off, and total
     * is what is payable. With no voucher, total equals subTotal and discountAmount is 0.
     */
    public int total, subTotal, discountAmount;

    /**
     * True while the voucher result panel is shown; showTotals reads it to decide whether to warn
     * that the code was reset.
     */
    public boolean isDiscountApplied = false;

    /**
     * The value "-" means no voucher. It is sent as kode_voucher in the order, and it is set back
     * to "-" wherever the discount is dropped (showTotals and the repeat button).
     */
    public String voucherCode = "-";

    public RelativeLayout discountInputContainer, redeemResultContainer;

    public ImageButton repeatButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because findViewById finds nothing until
        // then.
        setContentView(R.layout.donation_cart);

        apiClient = ApiClient.getInstance(context);

        initViews();

        // Runs after initViews because loadCart uses loadingView and contentScrollView at once.
        loadCart();

    }

    /**
     * Looks up every view once and builds the loading dialog. Every other method and listener
     * reads these fields, so this must run first.
     */
    public final void initViews(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar relies on the toolbar set as the action bar just above. The empty
        // title leaves only the up arrow.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);

        redeemButton = findViewById(R.id.btnRedeem);
        paymentButton = findViewById(R.id.btnPayment);

        subTotalText = findViewById(R.id.subTotal);
        discountText = findViewById(R.id.discount);
        totalText = findViewById(R.id.total);

        loadingView = findViewById(R.id.loadingLayout);
        connectionErrorView = findViewById(R.id.connectionErrorLayout);
        contentScrollView = findViewById(R.id.container);

        discountInputContainer = findViewById(R.id.discountInputContainer);
        redeemResultContainer = findViewById(R.id.redeemResultContainer);

        emptyView = findViewById(R.id.emptyLayout);
        // The catalog button is searched for inside emptyView, not in the whole layout.
        catalogButton = emptyView.findViewById(R.id.btnCatalog);

        couponCodeInput = findViewById(R.id.couponCode);

        repeatButton = findViewById(R.id.btnRepeat);

        dialogBuilder = new LoadingDialog(context);
        loadingDialog = dialogBuilder.create();

    }

    /**
     * Requests page 1 with a limit of 100. The response's total field is the cart's money value,
     * not a row count. Code 200 with a positive total shows the cart, code 200 with zero or less
     * shows the empty view, and code 401 shows the retry panel.
     */
    public final void loadCart(){

        // The loading view stays up until the response callback swaps it for the content, or the
        // failure callback hides it.
        loadingView.setVisibility(View.VISIBLE);
        contentScrollView.setVisibility(View.GONE);

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("page", "1");
        formBodyBuilder.add("limit", "100");
        FormBody formBody = formBodyBuilder.build();

        apiClient.post("https://books.example/api/wl/listTroli", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                loadingView.setVisibility(View.GONE);
                contentScrollView.setVisibility(View.VISIBLE);

                try {
                    int code = response.getInt("code");

                    if(code == 200){
                        // For example, 150000 makes total and subTotal both 150000. The
                        // "#,###,###" pattern groups by thousands with the default locale's
                        // separator, so the text reads Rp. 150,000 or Rp. 150.000.
                        int cartTotal = response.getInt("total");

                        if(cartTotal > 0){
                            DecimalFormat formatter = new DecimalFormat("#,###,###");

                            total = cartTotal;
                            subTotal = total;
                            discountAmount = 0;

                            JSONArray data = response.getJSONArray("data");

                            subTotalText.setText("Rp. " + formatter.format(total));
                            totalText.setText("Rp. " + formatter.format(total));

                            apiClient.fillList(cartItems, data);

                            recyclerView.setLayoutManager(layoutManager);
                            cartAdapter = new CartAdapter(cartItems, context);
                            recyclerView.setAdapter(cartAdapter);
                            recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));

                            // The buttons are wired only after the totals and cartItems hold the
                            // loaded cart. Before that, clicking them does nothing.
                            bindPayment();

                            bindRedeem();

                        }else{
                            // Payment and redeem stay unbound on this path.
                            showEmptyCart();
                        }
                    }else if(code == 401){
                        // Retry hides this panel and calls loadCart again, which brings the
                        // loading view back.
                        connectionErrorView.setVisibility(View.VISIBLE);
                        contentScrollView.setVisibility(View.GONE);

                        Button tryAgainBtn = connectionErrorView.findViewById(R.id.btnRetry);
                        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorView.setVisibility(View.GONE);
                                loadCart();
                            }
                        });

                    }

                } catch (JSONException e) {
                    // A malformed response is only logged; the content view was already made
                    // visible above.
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(JSONObject response) {
                // Only the loading view is hidden; contentScrollView stays hidden as loadCart left
                // it.
                loadingView.setVisibility(View.GONE);
                apiClient.showError();
            }
        }, null);
    }

    /**
     * The order JSON is built at click time, so it uses whatever totals and voucher are current
     * then, including a discount applied after binding. Example: subtotal 150000 with a 15000
     * discount sends total 135000, sub_total 150000, diskon 15000 and the entered voucher code.
     */
    public final void bindPayment() {
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    JSONObject orderedData = new JSONObject();

                    orderedData.put("total", total);
                    orderedData.put("sub_total", subTotal);
                    orderedData.put("diskon", discountAmount);
                    orderedData.put("kode_voucher", voucherCode);

                    JSONArray dataArray = new JSONArray();

                    for (int i = 0; i < cartItems.size(); i++){
                        HashMap<String, String> map = cartItems.get(i);

                        JSONObject jsonObject = new JSONObject();
                        // Values are copied as strings straight from the map. A missing key gives
                        // null, and org.json's put with a null value removes that key instead of
                        // storing it.
                        jsonObject.put("id_konten", map.get("id_konten"));
                        jsonObject.put("qty", map.get("qty"));
                        jsonObject.put("harga", map.get("harga"));

                        dataArray.put(jsonObject);
                    }

                    orderedData.put("data", dataArray);

                    //Go to payment options
                    Intent paymentOptions = new Intent(context, PaymentMethods.class);
                    paymentOptions.putExtra("data", orderedData.toString());
                    paymentOptions.putExtra("type", 0);

                    startActivity(paymentOptions);

                    // Finishing after starting the payment screen takes the cart off the back
                    // stack, so back from payment does not return here.
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets every figure to the undiscounted cartTotal and drops any voucher. If one was
     * applied, the code input comes back and a warning is shown.
     */
    public void showTotals(int cartTotal) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        subTotalText.setText("Rp. " + formatter.format(cartTotal));
        discountText.setText("Rp. 0");
        totalText.setText("Rp. " + formatter.format(cartTotal));

        // Resets the shared fields as well as the text, so a later payment click sends the
        // undiscounted figures.
        total = cartTotal;
        subTotal = total;
        discountAmount = 0;
        voucherCode = "-";

        if(isDiscountApplied){
            isDiscountApplied = false;
            redeemResultContainer.setVisibility(View.GONE);
            discountInputContainer.setVisibility(View.VISIBLE);

            final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
            alertDialog.setTitle(getString(R.string.attention));
            alertDialog.setMessage(getString(R.string.warning_discount_code_reset));

            alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dialog.dismiss();
                }
            });

            // Only the OK button is shown, and it just closes the warning.
            alertDialog.cancelButton.setVisibility(View.GONE);

            alertDialog.create().show();
        }

        // Setting a listener again replaces the one already on the payment button.
        bindPayment();
    }

    /**
     * Only emptyView is made visible; contentScrollView keeps the visibility the success callback
     * gave it.
     */
    public void showEmptyCart() {
        emptyView.setVisibility(View.VISIBLE);

        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller can tell RESULT_OK apart from the RESULT_CANCELED sent
                // by back and home.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Wires the redeem button. Each click checks the code field, posts the code, and on a positive
     * diskon swaps the input panel for the result panel using totals returned by the server.
     */
    public final void bindRedeem() {

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Setup validation
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);

                // The pattern needs at least one non-whitespace character. "   " fails, while "
                // AB12" passes. With (?m), ^ can also match after a line break.
                validation.addValidation(couponCodeInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_redeem_code));

                if(validation.validate())
                {
                    apiClient.hideKeyboard(couponCodeInput);

                    // Disabled so a second request cannot start while one is pending. It is
                    // enabled again when the request answers or fails.
                    redeemButton.setEnabled(false);

                    loadingDialog.show();

                    // Kept in a final local because the callback runs later, after the field below
                    // has been cleared.
                    final String code = couponCodeInput.getText().toString();
                    couponCodeInput.setText("");

                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    formBodyBuilder.add("kode_voucher", code);
                    FormBody formBody = formBodyBuilder.build();

                    apiClient.post("https://books.example/api/wl/cekKodeVoucher2", formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {

                            redeemButton.setEnabled(true);

                            try {
                                int status = response.getInt("code");

                                // A 200 answer is not enough: a diskon of zero or less is reported
                                // as an invalid code, and the totals stay as they were.
                                if(status == 200){
                                    int discount = response.getInt("diskon");

                                    if(discount > 0){
                                        voucherCode = code;

                                        final DecimalFormat formatter = new DecimalFormat("#,###,###");

                                        // The figures come from the server and are not computed
                                        // here. For example, total 150000, total_diskon 15000 and
                                        // grand_total 135000 become subTotal, discountAmount and
                                        // total.
                                        final int subTotalValue = response.getInt("total");
                                        final int discountValue = response.getInt("total_diskon");
                                        int grandTotalValue = response.getInt("grand_total");

                                        total = grandTotalValue;
                                        subTotal = subTotalValue;
                                        discountAmount = discountValue;

                                        subTotalText.setText("Rp. " + formatter.format(subTotalValue));
                                        discountText.setText("Rp. " + formatter.format(discountValue));
                                        totalText.setText("Rp. " + formatter.format(grandTotalValue));

                                        discountInputContainer.setVisibility(View.GONE);
                                        redeemResultContainer.setVisibility(View.VISIBLE);
                                        isDiscountApplied = true;

                                        // Removes the discount locally, with no request, by
                                        // setting total back to the subtotal captured from this
                                        // response. A new listener replaces this one each time a
                                        // code is applied.
                                        repeatButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                subTotalText.setText("Rp. " + formatter.format(subTotalValue));
                                                discountText.setText("Rp. 0");
                                                totalText.setText("Rp. " + formatter.format(subTotalValue));

                                                discountInputContainer.setVisibility(View.VISIBLE);
                                                redeemResultContainer.setVisibility(View.GONE);
                                                isDiscountApplied = false;

                                                voucherCode = "-";
                                                subTotal = subTotalValue;
                                                total = subTotalValue;
                                                discountAmount = 0;
                                            }
                                        });

                                    }else{
                                        Toast.makeText(context, getString(R.string.redeem_code_invalid), Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    // Any other status shows the server's own msg text.
                                    Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            // Re-enabling here as well as in onSuccess keeps the button usable
                            // after a network failure.
                            redeemButton.setEnabled(true);
                            apiClient.showError();
                        }
                    }, loadingDialog);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home gives RESULT_CANCELED, the same as back. True is returned for every item, so all
        // menu selections count as handled.
        if(item.getItemId() == android.R.id.home){
            setResult(RESULT_CANCELED);
            finish();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the result
        // reaches the caller.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
