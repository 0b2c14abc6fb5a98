/*
 * Handles the server reply to a checkout post made by PaymentMethods.sendCheckoutRequest, reading
 * and writing that activity's public fields directly. It hides the loading view. On code 200 it
 * stores the returned order id and, for the MIDTRANS provider, turns the chosen method name into a
 * Midtrans payment method and opens the SDK payment screen with the returned token. Any other code
 * shows the error layout with a retry button.
 */
package id.weldelin.kbk6143607;

import android.view.View;
import android.widget.Toast;

import com.midtrans.sdk.corekit.core.MidtransSDK;

import app.util.ApiClient;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutCallback implements ApiClient.ApiCallback {
    public final PaymentMethods activity;
    /**
     * Kept only so the retry button can post the identical request to the same URL again.
     */
    public final RequestBody requestBody;
    public final String url;

    public CheckoutCallback(PaymentMethods activity, RequestBody requestBody, String url) {
        this.activity = activity;
        this.requestBody = requestBody;
        this.url = url;
    }

    @Override
    public void onSuccess(JSONObject output) {
        activity.loadingLayout.setVisibility(View.GONE);
        try {
            int status = output.getInt("code");
            if (status == 200) {
                activity.orderId = output.getString("id_po");
                String token = output.getString("token");

                // For any other provider the order id is stored but no payment screen is opened.
                if (activity.provider_.equals("MIDTRANS")) {
                    activity.selectedPaymentMethod = activity.resolvePaymentMethod();
                    // Null means the selected name matched none of the mapped methods, so the flow
                    // stops with a toast.
                    if (activity.selectedPaymentMethod == null) {
                        Toast.makeText(activity.context, activity.getString(R.string.cant_start_payment), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        MidtransSDK.getInstance().startPaymentUiFlow(activity.context, activity.selectedPaymentMethod, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                activity.connectionErrorLayout.setVisibility(View.VISIBLE);
                if (activity.errorText != null) {
                    activity.errorText.setText(activity.getString(R.string.error_checkout));
                }
                activity.connectionErrorLayout.findViewById(R.id.btnRetry)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.sendCheckoutRequest(requestBody, url);
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject output) {
        activity.apiService.showError();
    }
}
