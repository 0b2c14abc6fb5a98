// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
package com.midtrans.sdk.corekit.models;

/**
 * What the payment service answered for one transaction.
 */
public class TransactionResponse {
    private final String transactionStatus;

    public TransactionResponse(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }
}
