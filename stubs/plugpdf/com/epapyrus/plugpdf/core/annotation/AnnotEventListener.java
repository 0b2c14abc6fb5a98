// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): touches on an annotation while viewing. Called on the main thread.
package com.epapyrus.plugpdf.core.annotation;

public interface AnnotEventListener {

    /**
     * A tap the listener did not take in onTapUp: the SDK would show its edit menu at (x, y).
     */
    boolean onDoEditMenu(BaseAnnot annot, int x, int y);

    boolean onTapUp(BaseAnnot annot);

    boolean onLongPressDown(BaseAnnot annot);
}
