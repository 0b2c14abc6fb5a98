// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
package com.midtrans.sdk.corekit.core;

public class UIKitCustomSetting {
    /**
     * Only stored; no pages exist here to skip.
     */
    private boolean skipCustomerDetailsPages;

    public void setSkipCustomerDetailsPages(boolean skipCustomerDetailsPages) {
        this.skipCustomerDetailsPages = skipCustomerDetailsPages;
    }
}
