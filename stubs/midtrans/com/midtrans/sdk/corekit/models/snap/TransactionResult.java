// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
package com.midtrans.sdk.corekit.models.snap;

import com.midtrans.sdk.corekit.models.TransactionResponse;

/**
 * The end of a payment flow: the service's response (null when the user left the flow) and its
 * status, "success", "pending" or "failed".
 */
public class TransactionResult {
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_FAILED = "failed";

    private final TransactionResponse response;
    private final String status;

    public TransactionResult(TransactionResponse response, String status) {
        this.response = response;
        this.status = status;
    }

    public TransactionResponse getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }
}
