// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
package com.midtrans.sdk.uikit;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;

/**
 * Collects the settings and makes the MidtransSDK instance in buildSDK().
 */
public class SdkUIFlowBuilder {
    private Context context;
    private String clientKey;
    private String merchantBaseUrl;
    private TransactionFinishedCallback callback;
    private UIKitCustomSetting uiKitCustomSetting;
    private CustomColorTheme colorTheme;

    public static SdkUIFlowBuilder init() {
        return new SdkUIFlowBuilder();
    }

    public SdkUIFlowBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public SdkUIFlowBuilder setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public SdkUIFlowBuilder setMerchantBaseUrl(String merchantBaseUrl) {
        this.merchantBaseUrl = merchantBaseUrl;
        return this;
    }

    public SdkUIFlowBuilder setTransactionFinishedCallback(TransactionFinishedCallback callback) {
        this.callback = callback;
        return this;
    }

    public SdkUIFlowBuilder setUIkitCustomSetting(UIKitCustomSetting uiKitCustomSetting) {
        this.uiKitCustomSetting = uiKitCustomSetting;
        return this;
    }

    public SdkUIFlowBuilder setColorTheme(CustomColorTheme colorTheme) {
        this.colorTheme = colorTheme;
        return this;
    }

    public void buildSDK() {
        if (context == null || clientKey == null || merchantBaseUrl == null) {
            throw new IllegalStateException("context, client key and merchant base URL are required");
        }
        MidtransSDK.build(context, clientKey, merchantBaseUrl, callback, uiKitCustomSetting, colorTheme);
    }
}
