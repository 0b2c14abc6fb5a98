// Stand-in for the Midtrans SDK (com.midtrans:uikit), which no registry here serves: only what the app calls.
package com.midtrans.sdk.corekit.core.themes;

import android.graphics.Color;

/**
 * The payment screens' colours as "#rrggbb" texts.
 */
public class CustomColorTheme {
    private final String primaryColor, primaryDarkColor, secondaryColor;

    public CustomColorTheme(String primaryColor, String primaryDarkColor, String secondaryColor) {
        this.primaryColor = primaryColor;
        this.primaryDarkColor = primaryDarkColor;
        this.secondaryColor = secondaryColor;
    }

    /** The colours the payment screens paint with: a text that is no colour gives a grey, as the SDK's does. */
    public int getPrimaryColor() {
        return parse(primaryColor, "#999999");
    }

    public int getPrimaryDarkColor() {
        return parse(primaryDarkColor, "#737373");
    }

    private static int parse(String hex, String grey) {
        try {
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (IllegalArgumentException e) {
            return Color.parseColor(grey);
        }
    }
}
