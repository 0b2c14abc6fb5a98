// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
package com.midtrans.sdk.corekit.core.themes;

/**
 * The payment screens' colours as "#rrggbb" texts.
 */
public class CustomColorTheme {
    /**
     * Only kept; nothing here paints with them.
     */
    private final String primaryColor, primaryDarkColor, secondaryColor;

    public CustomColorTheme(String primaryColor, String primaryDarkColor, String secondaryColor) {
        this.primaryColor = primaryColor;
        this.primaryDarkColor = primaryDarkColor;
        this.secondaryColor = secondaryColor;
    }
}
