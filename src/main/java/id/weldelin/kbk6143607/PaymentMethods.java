/*
 * Lets the user pick a payment method for an order or donation passed as JSON in the intent's data
 * extra, then starts checkout. onCreate shows subtotal, discount and total and calls
 * loadPaymentMethods. A successful, non-empty load fills the list, builds the Midtrans SDK and
 * wires the checkout button, in that order. applyFee records the chosen method and recomputes the
 * total from baseTotal. The checkout button posts the order through sendCheckoutRequest, whose
 * reply CheckoutCallback handles, and it refuses to proceed while no method is chosen.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.PaymentMethod;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import com.midtrans.sdk.uikit.SdkUIFlowBuilder;

import app.dialog.CustomAlertDialog;
import app.util.ApiClient;
import app.ui.PaymentMethodAdapter;
import app.ui.SpaceItemDecoration;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethods extends AppCompatActivity {
    /**
     * Field initializers run after the superclass constructor, so this is the activity itself,
     * shared with the callbacks and CheckoutCallback.
     */
    public Context context = this;

    public ApiClient apiService;

    public Toolbar toolbar;
    public View loadingLayout, connectionErrorLayout;
    public RecyclerView recyclerView;

    public ArrayList<HashMap<String, String>> paymentItems = new ArrayList<>();
    public PaymentMethodAdapter adapter;
    public LinearLayoutManager layoutManager;

    /**
     * Whole-unit amounts; baseTotal keeps the server total so each applyFee call starts from it
     * and fees never add up across selections.
     */
    public int totalAmount, subTotalAmount, discountAmount, baseTotal, paymentFeeAmount;
    public String orderId;
    public String paymentMethodName_ = "-";
    public String paymentMethodId_ = "-";
    /**
     * The "-" sentinel in these three fields marks that no method is chosen; the checkout button
     * tests paymentMethodId_ against it.
     */
    public String provider_ = "-";

    public int checkoutType;//0=> po, 1=> donasi
    public JSONObject orderData;
    public PaymentMethod selectedPaymentMethod;
    public TextView progressText, errorText, subTotalText, discountText, totalText, paymentFeeText;
    public Button checkoutButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_methods);

        apiService = ApiClient.getInstance(context);

        try {
            initViews();

            //intenting
            checkoutType = getIntent().getIntExtra("type", 3);
            // Malformed JSON here, or a missing key in the getInt calls below, throws
            // JSONException, which shows a toast and closes the screen.
            orderData = new JSONObject(getIntent().getStringExtra("data"));

            DecimalFormat formatter;
            // The pattern groups thousands with the default locale's separator, e.g. 1500000
            // prints as 1,500,000 under an English locale.
            formatter = new DecimalFormat("#,###,###");
            totalAmount = orderData.getInt("total");
            subTotalAmount = orderData.getInt("sub_total");
            discountAmount = orderData.getInt("diskon");

            baseTotal = totalAmount;

            subTotalText.setText("Rp. " + formatter.format(subTotalAmount));
            discountText.setText("Rp. " + formatter.format(discountAmount));
            totalText.setText("Rp. " + formatter.format(totalAmount));

            // The adapter is given the paymentItems list, which loadPaymentMethods later passes to
            // fillList before calling notifyDataSetChanged.
            adapter = new PaymentMethodAdapter(paymentItems, context);
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new SpaceItemDecoration(2, 0));

            loadPaymentMethods();
        } catch (JSONException e) {
            Toast.makeText(context, getString(R.string.error_cant_fetch_items), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); //**back to previous activity
                break;
        }

        // Returning true marks every menu selection as handled, not just home.
        return true;
    }

    /**
     * Looks up every view the other methods use, so it must run before any of them; onCreate calls
     * it first.
     */
    public final void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        loadingLayout = findViewById(R.id.loadingLayout);
        progressText = loadingLayout.findViewById(R.id.progressText);

        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        errorText = connectionErrorLayout.findViewById(R.id.errorText);

        recyclerView = findViewById(R.id.recyclerView);
        subTotalText = findViewById(R.id.subTotal);
        discountText = findViewById(R.id.discount);
        totalText = findViewById(R.id.total);
        paymentFeeText = findViewById(R.id.paymentFee);
        checkoutButton = findViewById(R.id.btnCheckout);
    }

    public final void sendCheckoutRequest(RequestBody params, String url) {
        // Clears a previous error view so a retry starts from the loading state; CheckoutCallback
        // hides the loading view again when the reply arrives.
        if (connectionErrorLayout.getVisibility() == View.VISIBLE) {
            connectionErrorLayout.setVisibility(View.GONE);
        }

        progressText.setText(getString(R.string.processing_your_request));
        loadingLayout.setVisibility(View.VISIBLE);

        // The body and URL are handed to the callback as well so its retry button can resend them
        // unchanged.
        apiService.post(url, params, new CheckoutCallback(this, params, url), null);
    }

    public final void loadPaymentMethods() {
        final String url = "https://books.example/api/wl/getPaymentType";

        loadingLayout.setVisibility(View.VISIBLE);
        apiService.get(url, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject output) {
                try {
                    int status = output.getInt("code");

                    if (status == 200) {
                        loadingLayout.setVisibility(View.GONE);
                        // Only a non-empty list builds the SDK and wires the checkout button; with
                        // zero entries the screen shows a toast and the button gets no listener.
                        if (output.getInt("total") > 0) {
                            apiService.fillList(paymentItems,
                                    output.getJSONArray("data"));

                            adapter.notifyDataSetChanged();

                            // Runs on every successful load, including retries, rebuilding the SDK
                            // and replacing the button's listener.
                            initMidtransSdk();

                            setupCheckoutButton();
                        } else {
                            Toast.makeText(context, getString(R.string.empty_data), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);

                        if (errorText != null) {
                            errorText.setText(getString(R.string.error_fetch_payment_method));
                        }
                        connectionErrorLayout.findViewById(R.id.btnRetry)
                                .setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The retry hides the error view and repeats the whole
                                        // fetch, which shows the loading view again.
                                        connectionErrorLayout.setVisibility(View.GONE);
                                        loadPaymentMethods();
                                    }
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject output) {
                loadingLayout.setVisibility(View.GONE);
                apiService.showError();
            }
        }, null);
    }

    /**
     * Matches paymentMethodName_ case-sensitively against the enum constant names, e.g.
     * "BANK_TRANSFER_BCA" yields BANK_TRANSFER_BCA, while "-" or any unmapped name yields null.
     * Besides returning the result, the method also stores it in selectedPaymentMethod.
     */
    public final PaymentMethod resolvePaymentMethod() {
        if (paymentMethodName_.equals(PaymentMethod.BANK_TRANSFER.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER;
        } else if (paymentMethodName_.equals(PaymentMethod.BANK_TRANSFER_BNI.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_BNI;
        } else if (paymentMethodName_.equals(PaymentMethod.BANK_TRANSFER_BCA.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_BCA;
        } else if (paymentMethodName_.equals(PaymentMethod.BANK_TRANSFER_MANDIRI.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_MANDIRI;
        } else if (paymentMethodName_.equals(PaymentMethod.BANK_TRANSFER_PERMATA.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_PERMATA;
        } else if (paymentMethodName_.equals(PaymentMethod.ALFAMART.name())) {
            selectedPaymentMethod = PaymentMethod.ALFAMART;
        } else if (paymentMethodName_.equals(PaymentMethod.GO_PAY.name())) {
            selectedPaymentMethod = PaymentMethod.GO_PAY;
        } else if (paymentMethodName_.equals(PaymentMethod.BANK_TRANSFER_OTHER.name())) {
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_OTHER;
        } else {
            selectedPaymentMethod = null;
        }
        return selectedPaymentMethod;
    }

    /**
     * Sets the fee and displayed total for a selected method from baseTotal, so switching methods
     * never stacks fees. A fixed fee alone adds that fee, e.g. base 100000 with fixFee 5000 gives
     * 105000. A percentage alone adds the rounded percentage. Both zero clears the selection back
     * to "-" and restores the base total.
     */
    public void applyFee(int fixFee, double percentFee, String paymentName, String paymentId, String source) {
        DecimalFormat formatter;
        double percentFee_;
        formatter = new DecimalFormat("#,###,###");

        if (fixFee > 0 && percentFee == 0) {
            paymentFeeAmount = fixFee;
            totalAmount = baseTotal + fixFee;

            paymentMethodName_ = paymentName;
            paymentMethodId_ = paymentId;
            provider_ = source;

            paymentFeeText.setText("Rp. " + formatter.format(fixFee));
            totalText.setText("Rp. " + formatter.format(totalAmount));
        } else if (fixFee > 0 && percentFee > 0) {
            // both a fixed and a percentage fee: selection is left unchanged
        } else if (fixFee == 0 && percentFee > 0) {
            // The rate is divided by 100 before scaling, e.g. 2.5 percent of 100000 gives 2500.0,
            // and 1.5 percent of 33333 gives 499.995, which Math.round turns into 500 for a total
            // of 33833.
            percentFee_ = percentFee / 100 * baseTotal;

            // Math.round on a double returns long, hence the int casts here and for
            // paymentFeeAmount.
            totalAmount = (int) (baseTotal + Math.round(percentFee_));

            paymentMethodName_ = paymentName;
            paymentMethodId_ = paymentId;
            provider_ = source;

            paymentFeeText.setText("Rp. " + formatter.format(Math.round(percentFee_)));
            totalText.setText("Rp. " + formatter.format(totalAmount));

            paymentFeeAmount = (int) Math.round(percentFee_);
        } else {
            // Reached when both fees are zero or either is negative; the fee text then shows
            // fixFee, which is 0 in the zero case.
            totalAmount = baseTotal;

            paymentMethodName_ = "-";
            paymentMethodId_ = "-";
            provider_ = "-";

            paymentFeeText.setText("Rp. " + formatter.format(fixFee));
            totalText.setText("Rp. " + formatter.format(baseTotal));
        }
    }

    public final void setupCheckoutButton() {
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A "-" id means no method has been applied yet, so a warning dialog with only an
                // OK button is shown instead of sending.
                if (!paymentMethodId_.equals("-")) {
                    try {
                        RequestBody params;
                        String url;
                        if (checkoutType == 0) {
                            // Type 0 sends the whole order object after adding the payment fields;
                            // "total" is overwritten with the fee-inclusive amount as a string,
                            // and repeat clicks overwrite the same keys.
                            orderData.put("id_payment", paymentMethodId_);
                            orderData.put("provider", provider_);
                            orderData.put("fee", String.valueOf(paymentFeeAmount));
                            orderData.put("total", String.valueOf(totalAmount));
                            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                            params = RequestBody.create(orderData.toString(), mediaType);
                            url = "https://books.example/api/wl/checkOutToken";
                        } else {
                            FormBody.Builder fromBuilder = new FormBody.Builder();
                            // Other types send a form instead. orderData is not modified on this
                            // path, so "nilai" carries the total received in the intent and the
                            // fee goes separately. getString returns an int value in its string
                            // form.
                            fromBuilder.add("nilai", orderData.getString("total"));
                            fromBuilder.add("id_payment", paymentMethodId_);
                            fromBuilder.add("provider", provider_);
                            fromBuilder.add("fee", String.valueOf(paymentFeeAmount));
                            params = fromBuilder.build();
                            url = "https://books.example/api/wl/checkOutTokenDonasiPoin";
                        }
                        sendCheckoutRequest(params, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    final CustomAlertDialog dialog = new CustomAlertDialog(context);
                    dialog.setTitle(getString(R.string.attention));
                    dialog.setMessage(getString(R.string.warning_payment_methods));

                    dialog.cancelButton.setVisibility(View.GONE);
                    dialog.okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dialog.dismiss();
                        }
                    });

                    dialog.create().show();
                }
            }
        });
    }

    public final void initMidtransSdk() {
        // Masking drops the alpha byte so the theme gets a six-digit RGB hex string, e.g.
        // 0xFF2196F3 becomes "#2196f3" and 0xFF00796B becomes "#00796b".
        long colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary) & 0xFFFFFF;
        long colorPrimaryDark = ContextCompat.getColor(context, R.color.colorPrimaryDark) & 0xFFFFFF;
        long colorAccent = ContextCompat.getColor(context, R.color.colorAccent) & 0xFFFFFF;
        CustomColorTheme colorTheme = new CustomColorTheme(String.format("#%06x", colorPrimary),
                String.format("#%06x", colorPrimaryDark), String.format("#%06x", colorAccent));

        UIKitCustomSetting uiCustomSetting = new UIKitCustomSetting();
        // Asks the SDK UI to skip its customer-details pages.
        uiCustomSetting.setSkipCustomerDetailsPages(true);

        SdkUIFlowBuilder sdk = SdkUIFlowBuilder.init();
        sdk.setContext(context);
        sdk.setClientKey("YOUR_MIDTRANS_CLIENT_KEY");
        sdk.setMerchantBaseUrl("https://books.example/");

        sdk.setTransactionFinishedCallback(new TransactionFinishedCallback() {
            @Override
            public void onTransactionFinished(TransactionResult callback) {
                // A null response leaves the screen open; with a response, a local broadcast is
                // sent and the screen finishes whatever the status.
                if (callback.getResponse() != null) {
                    if (checkoutType == 0) {
                        Intent broadcastIntent = new Intent("BROADCAST_CART");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent("BROADCAST_NEW_POINT_DONATION");
                        broadcastIntent.putExtra("message", getString(R.string.please_check_your_transaction));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    }

                    switch (callback.getStatus()) {
                        case "success":
                            break;
                        case "pending":
                            break;
                        case "failed":
                            break;
                    }
                    finish();
                }
            }
        });

        sdk.setUIkitCustomSetting(uiCustomSetting);
        sdk.setColorTheme(colorTheme);
        // Builds the SDK from the settings above; since loadPaymentMethods calls this before
        // setupCheckoutButton, no checkout can reach startPaymentUiFlow in CheckoutCallback before
        // the build.
        sdk.buildSDK();
    }
}
