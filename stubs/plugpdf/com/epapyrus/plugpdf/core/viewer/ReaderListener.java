// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): what the ReaderView tells its owner. Called on the main thread.
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {

    void onSingleTapUp(MotionEvent event);

    void onDoubleTapUp(MotionEvent event);

    void onLongPress(MotionEvent event);

    /**
     * Fired once a search has no further hit.
     */
    void onSearchFinish(boolean finished);

    /**
     * Fired once, after the listener is set on an opened (or failed) document.
     */
    void onLoadFinish(DocumentState.OPEN state);

    void onChangeZoom(double zoom);

    /**
     * A page is shown: its 0-based index and the page count. Fired for the first page once the
     * listener is set on an opened document, then on every page change.
     */
    void onGoToPage(int pageIdx, int pageCount);

    /**
     * A page was picked in THUMBNAIL mode: the mode to show it in and its index.
     */
    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIdx);

    /**
     * The view is being dragged: the offset from where the drag began.
     */
    void onScroll(int x, int y);
}
