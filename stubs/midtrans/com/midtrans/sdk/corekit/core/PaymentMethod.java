// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
package com.midtrans.sdk.corekit.core;

/**
 * The library has more, e.g. CREDIT_CARD.
 */
public enum PaymentMethod {
    BANK_TRANSFER,
    BANK_TRANSFER_BCA,
    BANK_TRANSFER_BNI,
    BANK_TRANSFER_MANDIRI,
    BANK_TRANSFER_PERMATA,
    BANK_TRANSFER_OTHER,
    ALFAMART,
    GO_PAY
}
