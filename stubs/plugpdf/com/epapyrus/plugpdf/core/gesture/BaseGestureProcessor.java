// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): the viewer's gesture modes.
package com.epapyrus.plugpdf.core.gesture;

public class BaseGestureProcessor {

    /**
     * VIEW pages and scrolls; EDIT hands touches to the annotation tool set on the ReaderView.
     */
    public enum GestureType {
        VIEW, EDIT
    }
}
