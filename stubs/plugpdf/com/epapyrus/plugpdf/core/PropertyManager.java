// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): settings every ReaderView reads.
package com.epapyrus.plugpdf.core;

import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;

public class PropertyManager {

    private static int wrapTextColor = 0x640000FF;
    private static boolean useTextSelectPopUp = true;
    private static boolean nightMode = false;
    private static BasePlugPDFDisplay.PageDisplayMode modeAfterThumbnail = BasePlugPDFDisplay.PageDisplayMode.VERTICAL;

    /**
     * ARGB colour laid over search hits.
     */
    public static void setWrapTextColor(int color) {
        wrapTextColor = color;
    }

    public static int getWrapTextColor() {
        return wrapTextColor;
    }

    /**
     * With the pop-up on, the viewer keeps a text selection on screen as its own; with it off,
     * the selection is only reported to the TextSelectListener and then cleared.
     */
    public static void setUseTextSelectPopUp(boolean use) {
        useTextSelectPopUp = use;
    }

    public static boolean isUseTextSelectPopUp() {
        return useTextSelectPopUp;
    }

    /**
     * Pages are drawn light on dark; a ReaderView shows it after refreshLayout().
     */
    public static void setEnableNightMode(boolean enable) {
        nightMode = enable;
    }

    public static boolean isEnableNightMode() {
        return nightMode;
    }

    /**
     * The mode a page picked in THUMBNAIL mode is shown in.
     */
    public static void setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode mode) {
        modeAfterThumbnail = mode;
    }

    public static BasePlugPDFDisplay.PageDisplayMode getPageDisplayModeAfterThumbnail() {
        return modeAfterThumbnail;
    }
}
