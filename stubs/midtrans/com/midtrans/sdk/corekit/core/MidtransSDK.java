// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
// No payment can be made here: every payment flow ends unpaid, with a pending result, unless a test has
// set another result with setTestResult.
package com.midtrans.sdk.corekit.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.TransactionResponse;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

public class MidtransSDK {
    private static MidtransSDK instance;
    private static TransactionResult testResult;

    private final TransactionFinishedCallback callback;
    /** The colours the payment pages would paint with. */
    private final CustomColorTheme colorTheme;
    private String lastToken;
    private PaymentMethod lastPaymentMethod;

    private MidtransSDK(TransactionFinishedCallback callback, CustomColorTheme colorTheme) {
        this.callback = callback;
        this.colorTheme = colorTheme;
    }

    /**
     * Called by SdkUIFlowBuilder.buildSDK(): the new instance replaces the earlier one.
     */
    public static void build(Context context, String clientKey, String merchantBaseUrl, TransactionFinishedCallback callback,
                             UIKitCustomSetting uiKitCustomSetting, CustomColorTheme colorTheme) {
        instance = new MidtransSDK(callback, colorTheme);
    }

    /**
     * The SDK made by the last SdkUIFlowBuilder.buildSDK(), or null before any.
     */
    public static MidtransSDK getInstance() {
        return instance;
    }

    /**
     * For tests only: the result the next payment flows end with (null: pending again).
     */
    public static void setTestResult(TransactionResult result) {
        testResult = result;
    }

    /**
     * Runs the payment flow for the transaction of this token: the flow ends unpaid, and the result
     * reaches the callback on the main thread.
     */
    public void startPaymentUiFlow(Context context, PaymentMethod paymentMethod, String token) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("snap token is required");
        }
        lastToken = token;
        lastPaymentMethod = paymentMethod;
        // No payment screen opens here: the result goes to the callback at once, while the
        // library's flow reports only after the user leaves its payment screens.
        final TransactionResult result = testResult != null ? testResult
                : new TransactionResult(new TransactionResponse(TransactionResult.STATUS_PENDING), TransactionResult.STATUS_PENDING);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onTransactionFinished(result));
        }
    }

    public String getLastToken() {
        return lastToken;
    }

    public PaymentMethod getLastPaymentMethod() {
        return lastPaymentMethod;
    }
}
